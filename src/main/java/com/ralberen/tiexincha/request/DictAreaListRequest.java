/*
 * Builds the "getDictAreaList" request with a single parentId key. parentId is public, so it can
 * be changed after construction, before buildJson runs.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class DictAreaListRequest extends BaseRequest {
    public String parentId;

    public DictAreaListRequest(String parentId) {
        code = "getDictAreaList";
        this.parentId = parentId;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("parentId", parentId);
        return jobj;
    }
}
