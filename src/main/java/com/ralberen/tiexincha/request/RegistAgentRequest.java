/*
 * Sends registAgent with a body built entirely by the ApplyInfo's own toJson, so its keys and
 * values are defined in that model.
 */
package com.ralberen.tiexincha.request;

import com.ralberen.tiexincha.model.ApplyInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistAgentRequest extends BaseRequest {

    public ApplyInfo agent;

    public RegistAgentRequest(ApplyInfo agent) {
        this.code = "registAgent";
        this.agent = agent;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        return agent.toJson();
    }
}
