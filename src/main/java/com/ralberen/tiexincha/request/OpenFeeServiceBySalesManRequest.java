/*
 * Builds the openFeeServiceBySalesMan request, through which a salesman opens the fixed
 * SERVICE_VIP_USER fee package for a user for a number of months, at a given amount and pay type.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenFeeServiceBySalesManRequest extends  BaseRequest {


    public int userId;
    public String salesManId;

    public String feesCode;//固定写死：SERVICE_VIP_USER

    public int payType;

    public int amt;

    public int months;//几个月

    /**
     * The parameter order (salesManId, userId, months, amt, payType) differs from the field order.
     * Because months, amt and payType are all ints, arguments passed in the wrong order still
     * compile.
     */
    public OpenFeeServiceBySalesManRequest(String salesManId,int userId,int months,int amt,int payType) {
        code = "openFeeServiceBySalesMan";
        this.userId = userId;
        this.salesManId = salesManId;
        this.feesCode = "SERVICE_VIP_USER";
        this.payType = payType;
        this.amt = amt;
        this.months = months;
    }


    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("userId",userId);
        obj.put("salesManId",salesManId);
        obj.put("feesCode",feesCode);
        obj.put("payType",payType);
        obj.put("amt",amt);
        obj.put("payType",payType);
        obj.put("months",months);
        return obj;
    }
}
