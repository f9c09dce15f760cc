/*
 * Base for every request type here. A subclass sets code in its constructor and supplies
 * buildJson. toJsonString then wraps that data with code and version into the envelope that is
 * sent.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {
	
	public String code;
	
	public String version = "1.0";
	
	public JSONObject data;
	
	protected abstract JSONObject buildJson() throws JSONException;
	
	public boolean cachesResponse(){
		return false;
	}
	
	public String getCacheKey(){
		return code;
	}
	
	/**
	 * The built data is also kept in the data field. A JSONException is printed and rethrown as a
	 * plain Exception.
	 */
	public String toJsonString() throws Exception{
		try {
			data = buildJson();
			JSONObject json = new JSONObject();
			json.put("code", code);
			json.put("version", version);
			json.put("data", data);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		throw new Exception("BaseRequest toJsonString error!!!");
	}
}
