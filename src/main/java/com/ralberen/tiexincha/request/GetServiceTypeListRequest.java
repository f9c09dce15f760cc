/*
 * Asks for the service types under a parent, sending type SERVICE under the same code the product
 * type request uses. Its responses are not cached.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetServiceTypeListRequest  extends BaseRequest {

    private int parentServiceId;

    public GetServiceTypeListRequest(String parentServiceId) {
        this.code = "getPdOrServTypeList";
        // Integer.valueOf throws NumberFormatException for an empty or non-numeric id such as
        // "12a".
        this.parentServiceId = Integer.valueOf(parentServiceId);
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "SERVICE");
        obj.put("parentServiceId", parentServiceId);

        return obj;
    }
}
