/*
 * Sends personAuth with a body built entirely by the AuthInfo's own toJson, so its keys and values
 * are defined in that model.
 */
package com.ralberen.tiexincha.request;

import com.ralberen.tiexincha.model.AuthInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonAuthRequest extends BaseRequest {

    private AuthInfo auth;

    public PersonAuthRequest(AuthInfo auth) {
        this.code = "personAuth";
        this.auth = auth;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        return auth.toJson();
    }
}
