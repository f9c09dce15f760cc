/*
 * Builds the "cancelShop" request, whose data object carries only the user id as an integer field.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelShopRequest extends BaseRequest {
	
	private int userId;
	
	public CancelShopRequest(int userId) {
		code = "cancelShop";
		this.userId = userId;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("userId", userId);
		return data;
	}

}
