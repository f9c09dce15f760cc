package com.ralberen.tiexincha.request;

import org.json.JSONObject;

public class TagImagesRequest extends BaseRequest {
    public TagImagesRequest() {
        this.code = "findTagImages";
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject jobj = new JSONObject();
        return jobj;
    }

    @Override
    public boolean cachesResponse() {
        return true;
    }

    @Override
    public String getCacheKey() {
        return SecurityUtil.hash(this.code);
    }
}
