/*
 * Builds the myIncome query for a user with salesman and agent ids, and caches its reply.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class MyIncomeRequest extends BaseRequest {

    public String agentId;

    public String salesManId;

    public int userId;

    public MyIncomeRequest(String manId, int userId,String agentId) {
        code = "myIncome";
        this.salesManId = manId;
        this.userId = userId;
        this.agentId = agentId;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("salesManId", salesManId);
        obj.put("userId",userId);
        obj.put("agentId",agentId);
        return obj;
    }

    @Override
    public boolean cachesResponse() {
        return true;
    }

    @Override
    public String getCacheKey() {
        // The key depends only on the user id; for example, user 7 gives the input myIncome7.
        // Requests with different salesman or agent ids therefore share one cached reply.
        return SecurityUtil.encrypt(code + userId);
    }
}
