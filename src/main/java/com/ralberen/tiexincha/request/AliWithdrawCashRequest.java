/*
 * Builds the "aliWithdrawCash" request. The data object is whatever the wrapped WithdrawalState
 * returns from toJson.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.WithdrawalState;

public class AliWithdrawCashRequest extends BaseRequest {
	
	private WithdrawalState cashRequest;
	
	public AliWithdrawCashRequest(WithdrawalState cashRequest) {
		code = "aliWithdrawCash";
		this.cashRequest = cashRequest;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		// The withdrawal state is dereferenced without a check, so it must be non-null by the time
		// the request is serialized.
		return cashRequest.toJson();
	}

}
