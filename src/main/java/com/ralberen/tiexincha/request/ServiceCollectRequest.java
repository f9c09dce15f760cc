/*
 * Builds the "serviceCollect" request, which collects one service product for a user by sending
 * the product id string and the integer user id.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCollectRequest extends BaseRequest {
	
	private String productId;
	
	private int userId;
	
	public ServiceCollectRequest(String productId,int userId){
		code = "serviceCollect";
		this.productId = productId;
		this.userId = userId;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("productId", productId);
		data.put("userId", userId);
		return data;
	}

}
