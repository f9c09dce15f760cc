/*
 * Builds the paged "getLocalService" search near a location, with productType fixed to "SERVICE"
 * and a page size of 10. Every shorter constructor passes through to the seven-argument one. The
 * defaults it fills in are userId 0, a null serviceId and a null searchWord, plus resType 1 in the
 * userId-first overload.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalServiceRequest extends BaseRequest {
    private int userId; //登陆用户id
    private String productType;  //商品类型
    private String serviceId;
    private int resType;
    private double locX, locY;
    private String searchWord;
    private int currentPage;
    private int showCount;

    /**
     * Example: (x, y, 2, 1) becomes userId 0, serviceId null, resType 2, searchWord null, page 1.
     */
    public LocalServiceRequest(double locX, double locY, int resType, int currentPage) {
        this(locX, locY, null, resType, null, currentPage);
    }

    public LocalServiceRequest(double locX, double locY, String serviceId, int resType, int currentPage) {
        this(locX, locY, serviceId, resType, null, currentPage);
    }

    public LocalServiceRequest(double locX, double locY, String serviceId, int resType, String searchWord, int currentPage) {
        this(0, locX, locY, serviceId, resType, searchWord, currentPage);
    }


    /**
     * Unlike the location-first overloads, this one takes a user id but fixes resType at 1.
     */
    public LocalServiceRequest(int userId, double locX, double locY, int currentPage) {
        this(userId, locX, locY, null, 1, null, currentPage);
    }

    public LocalServiceRequest(int userId, double locX, double locY, String serviceId, int resType, String searchWord, int currentPage) {
        code = "getLocalService";
        this.userId = userId;
        this.locX = locX;
        this.locY = locY;
        this.searchWord = searchWord;
        this.productType = "SERVICE";
        this.currentPage = currentPage;
        this.showCount = 10;
        this.serviceId = serviceId;
        this.resType = resType;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        // A userId of 0 from the shorter constructors is still sent as 0, not left out.
        jobj.put("userId", userId);
        jobj.put("locX", locX);
        jobj.put("locY", locY);
        jobj.put("productType", productType);
        // serviceId and searchWord may be null here. JSONObject.put drops a key whose value is
        // null, so those keys are then missing from the body.
        jobj.put("serviceId", serviceId);
        jobj.put("resType", resType);
        jobj.put("searchWord", searchWord);
        jobj.put("currentPage", currentPage);
        jobj.put("showCount", showCount);
        return jobj;
    }
}
