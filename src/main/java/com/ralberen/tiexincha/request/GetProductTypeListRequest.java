/*
 * Asks for the product type children of parentPdTypeId, using the shared getPdOrServTypeList code
 * with type PRODUCT. Replies are cached under SecurityUtil.encrypt of the code plus the parent id;
 * for example, parent 5 gives the input getPdOrServTypeList5.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProductTypeListRequest  extends BaseRequest {

    private int parentPdTypeId;

    public GetProductTypeListRequest(int parentPdTypeId) {
        this.code = "getPdOrServTypeList";
        this.parentPdTypeId = parentPdTypeId;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "PRODUCT");
        obj.put("parentPdTypeId", parentPdTypeId);
        return obj;
    }

    @Override
    public boolean cachesResponse() {
        return true;
    }

    @Override
    public String getCacheKey() {
        return SecurityUtil.encrypt(code + parentPdTypeId);
    }
}
