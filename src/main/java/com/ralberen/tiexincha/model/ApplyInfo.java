/*
 * Carries an application's user, area, address, name, contact number and note, and turns them into
 * a JSONObject keyed by the field names.
 */
package com.ralberen.tiexincha.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyInfo {
    public int userId;
    public String areaId;
    public String address;
    public String name;
    public String contactNumber;
    public String note;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put drops the key when the value is null, so unset strings are left out of
        // the JSON.
        json.put("userId", userId);
        json.put("areaId", areaId);
        json.put("address", address);
        json.put("name", name);
        json.put("contactNumber", contactNumber);
        json.put("note", note);
        return json;
    }
}
