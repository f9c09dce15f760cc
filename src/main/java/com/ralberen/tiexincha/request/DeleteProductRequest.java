/*
 * Builds the "deleteProduct" request for a regular product. It sends productId together with
 * mainImgId, under the same code as the service-product variant.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.Product;

public class DeleteProductRequest extends BaseRequest {
	
	private Product product;
	
	public DeleteProductRequest(Product product) {
		code = "deleteProduct";
		this.product = product;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("productId", product.productId);
		data.put("mainImgId", product.mainImgId);
		return data;
	}

}
