/*
 * Builds the "regist" request from a phone number, a password and a validation code.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistRequest extends BaseRequest{
	
	private String phoneNo;
	
	private String password;
	
	private String validateCode;
	
	public RegistRequest(String phoneNo,String password,String validateCode){
		code = "regist";
		this.phoneNo = phoneNo;
		// The password goes through SecurityUtil.encrypt once, here in the constructor. Both the
		// field and the sent "password" value hold the encrypted form.
		this.password = SecurityUtil.encrypt(password, false);
		this.validateCode = validateCode;
	}
	
	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("phoneNO", phoneNo);
		data.put("password", password);
		data.put("validateCode", validateCode);
		return data;
	}

}
