/*
 * Builds a paged myIncomeDetail query for a user, passing the salesman and agent ids as given. If
 * either id is null, org.json leaves its key out of the body.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class MyIncomeDetailRequest extends BaseRequest {

    private  String salesManId;
    private  String agentId;
    private int currentPage;
    private int userId;

    public MyIncomeDetailRequest(int userId, String salesManId, String agentId, int currentPage) {
        code = "myIncomeDetail";
        this.userId = userId;
        this.currentPage = currentPage;
        this.salesManId = salesManId;
        this.agentId = agentId;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("userId",userId);
        obj.put("currentPage",currentPage);
        obj.put("salesManId",salesManId);
        obj.put("agentId",agentId);
        return obj;
    }
}
