/*
 * Builds the "saveAuthImg" request. The data object is exactly what the wrapped AuthImageParser
 * returns from toJson.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.AuthImageParser;

public class SaveAuthImgRequest extends BaseRequest {
	
	public AuthImageParser authImg;
	
	public SaveAuthImgRequest(AuthImageParser dto) {
		code = "saveAuthImg";
		this.authImg = dto;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		return authImg.toJson();
	}

}
