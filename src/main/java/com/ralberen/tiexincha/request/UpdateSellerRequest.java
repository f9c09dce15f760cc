/*
 * Builds the "updateSeller" request, sending a seller id and a salesman id as strings. A null id
 * is dropped from the data.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSellerRequest extends BaseRequest {
	
	private String sellerId;
	
	private String salesManId;
	
	public UpdateSellerRequest(String sellerId,String salesManId){
		code = "updateSeller";
		this.sellerId = sellerId;
		this.salesManId = salesManId;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("sellerId", sellerId);
		data.put("salesManId", salesManId);
		return data;
	}

}
