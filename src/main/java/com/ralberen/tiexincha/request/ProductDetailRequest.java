/*
 * Builds the "getProductDetail" request and opts into response caching. The cache key is a hash of
 * the code and productId only, so userId does not affect which entry is used.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailRequest extends BaseRequest {
    private int userId;  //登陆用户id
    private String productId;

    public ProductDetailRequest(int userId, String productId) {
        code = "getProductDetail";
        this.userId = userId;
        this.productId = productId;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("productId", productId);
        jobj.put("userId", userId);
        return jobj;
    }


    /**
     * Gives the same value as getCacheKey for the same productId, because code is
     * "getProductDetail". This lets callers look up a cached detail without building a request.
     */
    public static String productDetailCacheKey(String productId) {
        return SecurityUtil.hash("getProductDetail" + productId);
    }

    @Override
    public boolean cachesResponse() {
        return true;
    }

    @Override
    public String getCacheKey() {
        return SecurityUtil.hash(this.code + productId);
    }
}
