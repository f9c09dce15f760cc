/*
 * Builds a "deleteProduct" request for a service product. It sends only productId, while
 * DeleteProductRequest also sends the main image id.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralberen.tiexincha.model.ServiceProduct;

public class DeleteProductByIdRequest extends BaseRequest {
	
	private ServiceProduct product;
	
	public DeleteProductByIdRequest(ServiceProduct product) {
		code = "deleteProduct";
		this.product = product;
	}

	@Override
	protected JSONObject buildJson() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("productId", product.productId);
		return data;
	}

}
