/*
 * Shop summary filled directly from a JSON object. The logo comes from "logoImgIdFullPath", and
 * allFee is the double cast to int, which truncates 12.9 to 12.
 */
package com.ralberen.tiexincha.model;

import com.ralberen.tiexincha.util.JsonUtils;

import org.json.JSONObject;

public class ShopSummary {

    public String shopName;
    public String logoImgFullPath;
    public String shopId;
    public int allFee;

    public ShopSummary(JSONObject shop) {
        shopName = JsonUtils.getString(shop, "shopName");
        logoImgFullPath = JsonUtils.getString(shop, "logoImgIdFullPath");
        shopId = JsonUtils.getString(shop, "shopId");
        allFee = (int) JsonUtils.getDouble(shop, "allFee");
    }
}
