/*
 * Builds the "updateShop" request, sending the shop's toEditJson output as the data object.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.ShopInfo;

public class UpdateShopRequest extends BaseRequest {
	
	private ShopInfo shop;
	
	public UpdateShopRequest(ShopInfo shop){
		code = "updateShop";
		this.shop = shop;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		return shop.toEditJson();
	}

}
