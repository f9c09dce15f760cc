/*
 * Builds the "userCollect" request from a shop id, a product id and a user id. A null string id is
 * removed from the data, so only the ids that are set are sent.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCollectRequest extends BaseRequest {
	
	private String shopId;
	
	private String productId;
	
	private int userId;
	
	public UserCollectRequest(String shopId,String productId,int userId){
		code = "userCollect";
		this.shopId = shopId;
		this.productId = productId;
		this.userId = userId;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("shopId", shopId);
		data.put("productId", productId);
		data.put("userId", userId);
		return data;
	}

}
