/*
 * Sends publishService with a body built entirely by the ServiceProduct's own toJson, so its keys
 * and values are defined in that model.
 */
package com.ralberen.tiexincha.request;

import com.ralberen.tiexincha.model.ServiceProduct;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishServiceRequest extends BaseRequest {

    private ServiceProduct service;

    public PublishServiceRequest(ServiceProduct service) {
        this.code = "publishService";
        this.service = service;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        return service.toJson();
    }
}
