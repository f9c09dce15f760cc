/*
 * Builds the queryPersonAuth request, whose body holds only the salesman id. With org.json, a null
 * id leaves the body empty.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryPersonAuthRequest extends BaseRequest {

    private String salesManId;

    public QueryPersonAuthRequest(String salesManId) {
        code = "queryPersonAuth";
        this.salesManId = salesManId;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("salesManId",salesManId);
        return obj;
    }
}
