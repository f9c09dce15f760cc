/*
 * Builds the "checkApkPackage" request from the version code and phone number. It overrides the
 * cache hooks so its response is cached per version and phone.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckApkPackageRequest extends BaseRequest {
	
	public int versionCode;
	
	public String phoneNo;
	
	public CheckApkPackageRequest(int versionCode,String phoneNo){
		code = "checkApkPackage";
		this.versionCode = versionCode;
		this.phoneNo = phoneNo;
	}
	
	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("versionCode", versionCode);
		// The key is "phoneNO" with a capital O, as in the other phone-number requests here.
		data.put("phoneNO", phoneNo);
		return data;
	}
	
	@Override
	public boolean cachesResponse() {
		return true;
	}
	
	@Override
	public String getCacheKey() {
		// For example, code "checkApkPackage", version 12 and phone "abc" give
		// "checkApkPackage12abc" before signing. Each version and phone pair therefore maps to its
		// own cache file.
		StringBuilder builder = new StringBuilder(code).append(versionCode).append(phoneNo);
		String s = SecurityUtil.sign(builder.toString());
		return s;
	}

}
