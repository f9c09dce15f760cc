/*
 * Builds the paged "getProductList" query for three cases: a location-based listing, a search
 * filtered by type or name, or one shop's products. The static factories set the shop fields
 * directly. createShopProductList turns location off so no coordinates are sent, while
 * createShopProductListAt keeps useLocation true and sends the given point. The page size is
 * always sent as 10.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductListRequest extends BaseRequest {
    private String productType;
    private int parentPdTypeId;   //获取某一类型下的所有商品只需传入此参数，且productTypeId传0
    private int productTypeId;
    private double locX, locY;
    private int currentPage;
    private int userId;
    private String shopId;
    public boolean useLocation = true;
    private String productName;

    /**
     * Leaves every numeric field at 0 and every string null. The factories below fill in only what
     * a shop listing needs.
     */
    public ProductListRequest() {
        code = "getProductList";
    }

    public ProductListRequest(int currentPage, double locX, double locY) {
        code = "getProductList";
        this.currentPage = currentPage;
        this.locX = locX;
        this.locY = locY;
    }

    public ProductListRequest(int userId, int parentPdTypeId, int productTypeId, String productName, int currentPage, double locX, double locY) {
        code = "getProductList";
        this.userId = userId;
        this.currentPage = currentPage;
        this.productName = productName;
        this.parentPdTypeId = parentPdTypeId;
        this.productTypeId = productTypeId;
        this.locX = locX;
        this.locY = locY;
    }


    public static ProductListRequest createShopProductList(int userId, String shopId, int currentPage) {
        ProductListRequest req = new ProductListRequest();
        req.userId = userId;
        req.shopId = shopId;
        req.currentPage = currentPage;
        req.useLocation = false;
        return req;
    }

    public static ProductListRequest createShopProductListAt(int userId, String shopId, int currentPage, double locX, double locY) {
        ProductListRequest req = new ProductListRequest();
        req.userId = userId;
        req.shopId = shopId;
        req.currentPage = currentPage;
        req.locX = locX;
        req.locY = locY;
        return req;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        //productType 不传商品类型productType（商品列表）
        jobj.put("productName", productName);
        // productType is never assigned in this class, so it stays null and put drops the key, as
        // the note above says.
        jobj.put("productType", productType);
        jobj.put("parentPdTypeId", parentPdTypeId);
        // A productTypeId of 0 is left out of the body. With parentPdTypeId set, that asks for all
        // products under the parent type, as the field note describes.
        if (productTypeId != 0) {
            jobj.put("productTypeId", productTypeId);
        }
        jobj.put("userId", userId);
        // shopId and productName are null outside the shop factories and when no name is given.
        // Their keys are then dropped.
        jobj.put("shopId", shopId);
        jobj.put("currentPage", currentPage);
        jobj.put("showCount", 10);  //固定写死不用传
        // useLocation defaults to true, so every path except createShopProductList sends
        // coordinates. The bare no-arg constructor alone sends 0.0 and 0.0.
        if (useLocation) {
            jobj.put("locX", locX);
            jobj.put("locY", locY);
        }
        return jobj;
    }

}
