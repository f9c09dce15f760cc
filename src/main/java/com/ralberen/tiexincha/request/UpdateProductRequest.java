/*
 * Builds the "updateProduct" request for a regular product from its toEditJson output. It uses the
 * same code as the service-product variant.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.Product;

public class UpdateProductRequest extends BaseRequest {
	
	private Product product;
	
	public UpdateProductRequest(Product product){
		code = "updateProduct";
		this.product = product;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		return product.toEditJson();
	}

}
