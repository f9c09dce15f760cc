/*
 * Persists small records on disk as gzip-compressed, Java-serialized objects. A record is either a
 * timestamped response string for a request or a key/value pair. Its path is the cache path with
 * the request's getCacheKey, or a raw key, appended. Save, load and delete must therefore be given
 * matching keys for the same entry. Loads return null when the file is absent or unreadable, and
 * isValid limits timestamped entries to ten minutes.
 */
package com.ralberen.tiexincha.request;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.ralberen.tiexincha.util.AppUtils;

public class RequestCache implements Serializable {

	/**
	 * Creation time in milliseconds. Only the json constructor sets it.
	 */
	public long timestamp;
	public String key;
	public String value;
	public String json;
	
	public RequestCache(String json){
		timestamp = System.currentTimeMillis();
		this.json = json;
	}

	//缓存昵称和 shopid
	public RequestCache(String key,String shopid){
		this.key = key;
		this.value = shopid;
	}
	
	public static RequestCache loadCache(Context context, BaseRequest request){
		String path = getFilePath(request);
		File file = new File(path);
		// A missing file yields null. An IOException or ClassNotFoundException while reading is
		// printed and also yields null.
		if(file.exists()){
			RequestCache cache = null;
			try (FileInputStream fis = new FileInputStream(file)) {
				GZIPInputStream gzip = new GZIPInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(gzip);
				// Closing the object stream also closes the gzip stream. The try-with-resources
				// then closes the file stream.
				cache = (RequestCache) ois.readObject();
				ois.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return cache;
		}
		return null;
	}
	
	public static String getFilePath(BaseRequest request){
		String path = AppUtils.getCachePath();
		// The key is appended with no separator added. For example, cache path P and key
		// "getBanner" give P followed by "getBanner".
		StringBuilder builder = new StringBuilder(path).append(request.getCacheKey());
		return builder.toString();
	}
	
	public static String getFilePathByKey(String key){
		String path = AppUtils.getCachePath();
		StringBuilder builder = new StringBuilder(path).append(key);
		return builder.toString();
	}
	
	public static void deleteCache(BaseRequest request){
		String path = getFilePath(request);
		File file = new File(path);
		// Deleting an entry that does not exist does nothing.
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * Reads the same way as loadCache, but the file is named by the raw key, as written by
	 * FindOthersUserChatRequest.parseUser.
	 */
	public static RequestCache loadCacheByKey(String key){
		String path = getFilePathByKey(key);
		File file = new File(path);
		if(file.exists()){
			RequestCache cache = null;
			try (FileInputStream fis = new FileInputStream(file)) {
				GZIPInputStream gzip = new GZIPInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(gzip);
				cache = (RequestCache) ois.readObject();
				ois.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return cache;
		}
		return null;
	}
	
	public static void deleteCacheByKey(String key){
		String path = getFilePathByKey(key);
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
	}
	
	public void save(String path){
		// FileOutputStream truncates an existing file, so saving replaces the entry at that path.
		// Write errors are printed and not rethrown.
		try (FileOutputStream fos = new FileOutputStream(path)) {
			GZIPOutputStream gzip = new GZIPOutputStream(fos);
			ObjectOutputStream oos = new ObjectOutputStream(gzip);
			oos.writeObject(this);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isValid(){
		// 10 * 60 * 1000 = 600000 ms. An entry created at time t is valid until just before t +
		// 600000.
		return System.currentTimeMillis() - timestamp < 10 * 60 * 1000 ;
	}
	
	@Override
	public String toString(){
		// Used for logging. The key and value fields are not included.
		return "time " + timestamp + " json:" + json;
	}
}
