/*
 * Searches for another user by phone number or by search id, and parses a found user from a
 * response object. Parsing also saves the user's name, plus either the shop id or the avatar path,
 * to a cache file named by the user id. RequestCache.loadCacheByKey can later read that file back.
 */
package com.ralberen.tiexincha.request;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.model.UserInfo;

public class FindOthersUserChatRequest extends BaseRequest {

	private int userId;
	private String phoneNo;
	private String searchId;
	
	public FindOthersUserChatRequest(int userId,String phoneNo,String searchId){
		code = "findOthersUserChat";
		this.userId = userId;
		this.phoneNo = phoneNo;
		this.searchId = searchId;
	}
	
	public static UserInfo parseUser( JSONObject json){
		UserInfo infos = new UserInfo();
		infos.userId = JsonUtils.getInt(json, "userId");
		infos.userName = JsonUtils.getString(json,"userName");
		infos.status = JsonUtils.getString(json, "status");
		infos.isMyUserChat = JsonUtils.getString(json, "isMyUserChat");
		infos.setHeadIcon(JsonUtils.getString(json, "imageFullPath"));
		
		//通过搜索得到的用户都缓存到本地
		RequestCache cache= null;
		// The cached value is the shop id when the user has a shop, otherwise the avatar's full
		// path. The key field holds the user name.
		if(infos.hasShop()){
			cache = new RequestCache(infos.userName,infos.shopId);
		}else{
			cache = new RequestCache(infos.userName ,infos.avatar.fullPath);
		}
		// For example, user 42 is stored at the cache path with "42" appended.
		cache.save(RequestCache.getFilePathByKey(""+infos.userId));
		return infos;
	}
	
	
	@Override
	protected JSONObject buildJson() throws JSONException {

		JSONObject data = new JSONObject();
		data.put("userId", userId);
		// The phone number wins. Only when it is null or empty is searchId sent, parsed as an
		// integer, so a non-numeric searchId throws NumberFormatException.
		if(!TextUtils.isEmpty(phoneNo)){
			data.put("phoneNO", phoneNo);
		}else{
			data.put("searchId", Integer.valueOf(searchId));
		}
		return data;
	}

}
