/*
 * Builds the getValidateCode request, whose body is only the phone number.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetValidateCodeRequest extends BaseRequest {

    private String phoneNO;

    public GetValidateCodeRequest(String phoneNO) {
        this.code = "getValidateCode";
        this.phoneNO = phoneNO;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("phoneNO", phoneNO);
        return obj;
    }
}
