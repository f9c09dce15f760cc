/*
 * Builds a getUserCollectList query for one user's collected items of collectType, sending the
 * location and page number; no page size is sent.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserCollectListRequest extends BaseRequest {

    private int currentPage;
    private double locX;
    private double locY;
    private int userId;
    private String collectType;


    public GetUserCollectListRequest(int userId, String collectType, double locX, double locY, int currentPage) {
        code = "getUserCollectList";
        this.userId = userId;
        this.collectType = collectType;
        this.locX = locX;
        this.locY = locY;
        this.currentPage = currentPage;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("userId",userId);
        // A null collectType is dropped from the body by org.json rather than sent as a null
        // value.
        obj.put("collectType",collectType);
        obj.put("locX", locX);
        obj.put("locY", locY);
        obj.put("currentPage",currentPage);
        return obj;
    }
}
