/*
 * Builds the "thirdLogin" request, whose data object carries only the login key passed to the
 * constructor.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginRequest extends BaseRequest {
	
	private String loginKey;
	
	public ThirdLoginRequest(String loginKey) {
		code = "thirdLogin";
		this.loginKey = loginKey;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("loginKey", loginKey);
		return data;
	}

}
