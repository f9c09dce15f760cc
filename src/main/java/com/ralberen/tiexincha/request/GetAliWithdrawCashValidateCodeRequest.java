/*
 * Builds the "getAliWithdrawCashValidateCode" request, sending only the phone number under the key
 * "phoneNO".
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAliWithdrawCashValidateCodeRequest extends BaseRequest {
	
	private String phoneNo;
	
	public GetAliWithdrawCashValidateCodeRequest(String phoneNo) {
		code = "getAliWithdrawCashValidateCode";
		this.phoneNo = phoneNo;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("phoneNO", phoneNo);
		return data;
	}

}
