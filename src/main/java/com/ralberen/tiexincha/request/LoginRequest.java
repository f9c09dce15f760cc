/*
 * Builds the login request from a phone number and password.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends BaseRequest {

    private String phone;
    private String password;

    public LoginRequest(String phone, String password) {
        this.code = "login";
        this.phone = phone;
        // The field holds only the output of SecurityUtil.encrypt(password, false), and that
        // output is what buildJson sends.
        this.password = SecurityUtil.encrypt(password, false);
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("phoneNO", phone);
        obj.put("password", password);
        return obj;
    }
}
