/*
 * Builds a paged getShopList query around the caller's location, at ten shops per page, optionally
 * filtered by parent type, product type and shop name.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetShopListRequest extends BaseRequest {

    private int parentPdTypeId;
    private int productTypeId;
    private String sellerType;
    private String shopName;
    private int currentPage;
    private int showCount = 10;
    private double locX;
    private double locY;

    /**
     * The unfiltered form leaves both type ids at 0 and shopName null.
     */
    public GetShopListRequest(int currentPage, double locX, double locY) {
        this.code = "getShopList";
        this.currentPage = currentPage;
        this.locX = locX;
        this.locY = locY;
    }

    public GetShopListRequest(int parentPdTypeId, int productTypeId, String shopName, int currentPage, double locX, double locY) {
        this.code = "getShopList";
        this.parentPdTypeId = parentPdTypeId;
        this.productTypeId = productTypeId;
        this.shopName = shopName;
        this.currentPage = currentPage;
        this.locX = locX;
        this.locY = locY;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // org.json drops a key whose value is null. sellerType is never set in this class, so it
        // is left out, as is a null shopName.
        obj.put("sellerType", sellerType);
        obj.put("parentPdTypeId", parentPdTypeId);
        // A productTypeId of 0 means no filter, so the key is omitted, while parentPdTypeId is
        // sent even when it is 0.
        if (productTypeId != 0) {
            obj.put("productTypeId", productTypeId);
        }
        obj.put("shopName", shopName);
        obj.put("currentPage", currentPage);
        obj.put("showCount", showCount);
        obj.put("locX", locX);
        obj.put("locY", locY);
        return obj;
    }
}
