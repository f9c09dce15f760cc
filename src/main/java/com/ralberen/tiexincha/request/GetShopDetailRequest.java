/*
 * Requests one shop's details for a user at a location and caches the reply.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetShopDetailRequest extends BaseRequest {

    private String shopId;

    public double locX;
    public double locY;

    private int userId;

    public GetShopDetailRequest(int userId,String shopId, double locX, double locY) {
        this.code = "getShopDetail";
        this.userId = userId;
        this.shopId = shopId;
        this.locX = locX;
        this.locY = locY;
    }

    /**
     * Yields the same key that getCacheKey gives for this shopId, so the cached detail can be
     * located from the shop id alone. Location and user id take no part in the key, so one cached
     * reply serves every user and position.
     */
    public static String cacheKeyFor(String shopId) {
        return SecurityUtil.encrypt("getShopDetail" + shopId);
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("userId",userId);
        obj.put("shopId", shopId);
        obj.put("locX", locX);
        obj.put("locY", locY);
        return obj;
    }

    @Override
    public boolean cachesResponse() {
        return true;
    }

    @Override
    public String getCacheKey() {
        return SecurityUtil.encrypt(code + shopId);
    }
}
