/*
 * Builds the "thirdRegist" request, which sends a login key together with a phone number and its
 * validation code.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdRegistRequest extends BaseRequest {
	
	private String phoneNo;
	
	private String loginKey;
	
	private String validateCode;
	
	/**
	 * The login key comes first in the arguments, ahead of the phone number, which differs from
	 * the field order.
	 */
	public ThirdRegistRequest(String loginKey,String phoneNo,String validateCode) {
		code = "thirdRegist";
		this.phoneNo = phoneNo;
		this.loginKey = loginKey;
		this.validateCode = validateCode;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("phoneNO", phoneNo);
		data.put("loginKey", loginKey);
		data.put("validateCode", validateCode);
		return data;
	}

}
