/*
 * Builds the getShopAuthImages request, whose body carries only the shop id, sent as the string
 * given.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetShopAuthImagesRequest extends BaseRequest {

    private String shopId;

    public GetShopAuthImagesRequest(String shopId) {
        this.code = "getShopAuthImages";
        this.shopId = shopId;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("shopId", shopId);
        return obj;
    }
}
