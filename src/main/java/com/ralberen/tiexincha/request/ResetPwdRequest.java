/*
 * Builds the "resetPwd" request from a phone number, a new password and a validation code.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdRequest extends BaseRequest{
	
	private String phoneNo;
	
	private String newPassword;
	
	private String validateCode;
	
	public ResetPwdRequest(String phoneNo,String newPassword,String validateCode){
		code = "resetPwd";
		this.phoneNo = phoneNo;
		// The new password is encrypted once, here, and sent under the key "newPwd". The plain
		// value is not kept.
		this.newPassword = SecurityUtil.encrypt(newPassword, false);
		this.validateCode = validateCode;
	}
	
	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("phoneNO", phoneNo);
		data.put("newPwd", newPassword);
		data.put("validateCode", validateCode);
		return data;
	}

}
