/*
 * Sets code to "getConDictList" and sends a JSON body holding only the category given to the
 * constructor.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ConDictListRequest extends BaseRequest {
    private String category;

    public ConDictListRequest(String category) {
        code = "getConDictList";
        this.category = category;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("category", category);
        return jobj;
    }
}
