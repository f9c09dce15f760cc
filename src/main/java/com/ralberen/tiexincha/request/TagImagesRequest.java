/*
 * Requests "findTagImages" with an empty JSON body and opts into response caching. The key is a
 * hash of the code alone, so every instance shares one cache entry.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONObject;

public class TagImagesRequest extends BaseRequest {
    public TagImagesRequest() {
        this.code = "findTagImages";
    }

    @Override
    protected JSONObject buildJson() {
        return new JSONObject();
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
