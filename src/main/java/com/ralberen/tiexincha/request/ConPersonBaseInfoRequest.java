/*
 * Builds the "getConPersonBaseInfo" request, which always sends myUserId and adds friendUserId
 * only in some cases.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ConPersonBaseInfoRequest extends BaseRequest {
    private int myUserId;
    private int friendUserId;

    public ConPersonBaseInfoRequest(int myUserId, int friendUserId) {
        code = "getConPersonBaseInfo";
        this.myUserId = myUserId;
        this.friendUserId = friendUserId;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("myUserId", myUserId);
        // friendUserId is sent only when it is positive. Passing 0 or a negative id leaves the key
        // out, so the request carries myUserId alone.
        if (friendUserId > 0) jobj.put("friendUserId", friendUserId);
        return jobj;
    }
}
