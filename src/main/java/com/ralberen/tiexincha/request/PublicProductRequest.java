/*
 * Sends publicProduct with a body built entirely by the Product's own toJson, so its keys and
 * values are defined in that model.
 */
package com.ralberen.tiexincha.request;

import com.ralberen.tiexincha.model.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicProductRequest extends BaseRequest {
    private Product product;

    public PublicProductRequest(Product product) {
        this.code = "publicProduct";
        this.product = product;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        return product.toJson();
    }
}
