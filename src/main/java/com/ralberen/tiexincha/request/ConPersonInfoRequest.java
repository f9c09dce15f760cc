/*
 * Builds the "getConPersonInfo" request from the signed-in user's id and the id of the person to
 * look up. Both values go into the JSON body as given, with no checks.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ConPersonInfoRequest extends BaseRequest {
    private int userId;   // 登陆用户的id
    private String personId;

    /**
     * @param userId   登陆用户的id
     * @param personId 查询相亲明细的人员id
     */
    public ConPersonInfoRequest(int userId, String personId) {
        code = "getConPersonInfo";
        this.userId = userId;
        this.personId = personId;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject jobj = new JSONObject();
        jobj.put("userId", userId);
        jobj.put("personId", personId);
        return jobj;
    }
}
