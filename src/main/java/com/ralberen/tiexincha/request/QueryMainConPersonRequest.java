/*
 * Builds the queryMainConPerson search from a search text, an area id, a business type and the
 * caller's location.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryMainConPersonRequest extends BaseRequest {

    private String search;

    private String areaId;

    private String businessType;

    private double locX;
    private double locY;

    /**
     * businessType comes before areaId here, the reverse of the field order. Both are Strings, so
     * swapped arguments compile.
     */
    public QueryMainConPersonRequest(String search, String businessType, String areaId,
                                     double locX, double locY) {
        code = "queryMainConPerson";
        this.search = search;
        this.areaId = areaId;
        this.businessType = businessType;
        this.locX = locX;
        this.locY = locY;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("search",search);
        obj.put("areaId",areaId);
        // Unlike the other keys, this one uses the snake_case name business_type.
        obj.put("business_type",businessType);
        obj.put("locX", locX);
        obj.put("locY", locY);
        return obj;
    }
}
