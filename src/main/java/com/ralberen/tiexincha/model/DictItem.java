/*
 * Dictionary entry of category, key and value, parsed singly or from a JSON array.
 */
package com.ralberen.tiexincha.model;

import com.ralberen.tiexincha.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictItem {
    private String category;
    private String catKey;
    private String caValue;
    private int type;

    public static DictItem fromJson(JSONObject json){
        final DictItem item = new DictItem();
        item.category = JsonUtils.getString(json, "category");
        item.catKey = JsonUtils.getString(json, "catKey");
        item.caValue = JsonUtils.getString(json, "caValue");
        return item;
    }

    /**
     * A null array gives null, while an empty array gives an empty list. Entries that
     * getJSONObject rejects are logged and skipped.
     */
    public static List<DictItem> listFromJson(JSONArray list){
        List<DictItem> items = null;
        if (list != null){
            items = new ArrayList<>(list.length());
            for (int index = 0; index < list.length(); ++index){
                try {
                    items.add(fromJson(list.getJSONObject(index)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }

    /**
     * Parses catKey with Integer.parseInt, so a null or non-numeric key throws
     * NumberFormatException.
     */
    public int getId(){
        return Integer.parseInt(catKey);
    }

    public String getValue(){
        return caValue;
    }

    public int getType(){
        return type;
    }
}
