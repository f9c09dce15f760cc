/*
 * Builds the openFeeService request that opens the fixed SERVICE_PACK fee package for a shop,
 * seller and user, for a number of months at a given amount and pay type.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenFeeServiceRequest extends BaseRequest {

    public String shopId;

    public String sellerId;

    public int userId;

    public String feesCode;//固定写死：SERVICE_PACK

    public int payType;

    public int amt;

    public int months;//几个月

    /**
     * months, amt and payType arrive in that order and are all ints, so arguments given in field
     * order (payType, amt, months) compile but land in the wrong fields.
     */
    public OpenFeeServiceRequest(String shopId,String sellerId,int userId,int months,int amt,int payType) {
        code = "openFeeService";
        this.shopId = shopId;
        this.sellerId  = sellerId;
        this.userId = userId;
        this.feesCode = "SERVICE_PACK";
        this.payType = payType;
        this.amt = amt;
        this.months = months;
    }


    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("shopId",shopId);
        obj.put("userId",userId);
        obj.put("sellerId",sellerId);
        obj.put("feesCode",feesCode);
        obj.put("payType",payType);
        obj.put("amt",amt);
        obj.put("payType",payType);
        obj.put("months",months);
        return obj;
    }
}
