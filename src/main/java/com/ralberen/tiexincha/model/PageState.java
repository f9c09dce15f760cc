/*
 * Holds paging counters read from a server reply and answers whether another page can be
 * requested.
 */
package com.ralberen.tiexincha.model;

import org.json.JSONObject;

import com.ralberen.tiexincha.util.JsonUtils;

public class PageState {
    public int totalPage;
    public int currentPage;
    public static PageState fromJson(JSONObject json) {
        PageState pageState = new PageState();
        pageState.totalPage = JsonUtils.getInt(json, "totalPage");
        pageState.currentPage = JsonUtils.getInt(json, "currentPage");
        return pageState;
    }

    /**
     * Reads the counters from the nested "page" object of a full reply rather than from its top
     * level.
     */
    public static PageState fromPageJson(JSONObject json) {
        return fromJson(JsonUtils.getJSONObject(json, "page"));
    }

    /**
     * For example, page 2 of 3 has more, and page 3 of 3 does not.
     */
    public boolean hasMore() {
        return currentPage < totalPage;
    }

    @Override
    public String toString() {
        return "pageState:" + currentPage + "/" + totalPage;
    }
}
