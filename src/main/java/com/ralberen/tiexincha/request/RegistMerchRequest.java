/*
 * Sends registMerch with a body built entirely by the ShopInfo's own toJson, so its keys and
 * values are defined in that model.
 */
package com.ralberen.tiexincha.request;

import com.ralberen.tiexincha.model.ShopInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistMerchRequest extends BaseRequest {

    public ShopInfo merch;

    public RegistMerchRequest(ShopInfo merch) {
        this.code = "registMerch";
        this.merch = merch;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        return merch.toJson();
    }
}
