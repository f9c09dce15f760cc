/*
 * Builds the "getServiceDetail" request for one product, sending the user id, product id and
 * current coordinates. locX and locY are public, so they can be changed before buildJson runs.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailRequest extends BaseRequest {
    private int userId;  //登陆用户id
    private String productId;
    public double locX, locY;

    public ServiceDetailRequest(int userId, String productId, double locX, double locY) {
        code = "getServiceDetail";
        this.userId = userId;
        this.productId = productId;
        this.locX = locX;
        this.locY = locY;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("userId", userId);
        jobj.put("productId", productId);
        jobj.put("locX", locX);
        jobj.put("locY", locY);
        return jobj;
    }

}
