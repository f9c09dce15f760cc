/*
 * Builds the paged "getLocalSalesMan" query around a point, sending the coordinates, the page
 * number and an optional caller id.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalSalesManRequest extends BaseRequest {
    private double locX, locY;
    private int currentPage;
    public Integer userId; // people nearby: the caller, for the friend flags

    public LocalSalesManRequest(double locX, double locY, int currentPage) {
        code = "getLocalSalesMan";
        this.currentPage = currentPage;
        this.locX = locX;
        this.locY = locY;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("locX", locX);
        jobj.put("locY", locY);
        // The page size is fixed at 20 and cannot be set by callers.
        jobj.put("showCount", 20);
        jobj.put("currentPage", currentPage);
        // userId is an Integer that stays null unless it is set after construction. JSONObject.put
        // removes the key for a null value, so the body then has no userId.
        jobj.put("userId", userId);
        return jobj;
    }
}
