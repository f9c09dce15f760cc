/*
 * Builds an "updateProduct" request for a service product, sending the product's toUpdateJson
 * output as the data object.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.ServiceProduct;

public class UpdateProductItemRequest extends BaseRequest {
	
	private ServiceProduct product;
	
	public UpdateProductItemRequest(ServiceProduct product) {
		code = "updateProduct";
		this.product = product;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		return product.toUpdateJson();
	}

}
