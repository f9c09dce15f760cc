/*
 * Wraps the org.json opt getters so each reader also accepts a null object, giving null for
 * strings, objects and arrays and 0 for numbers.
 */
package com.ralberen.tiexincha.util;

import org.json.JSONArray;
import org.json.JSONObject;

// null-safe readers: a missing key or a null object gives null or 0
public class JsonUtils {

    public static String getString(JSONObject json, String key) {
        // isNull is checked first because optString would turn a JSON null into the text "null"
        // and a missing key into ""; here both give null.
        return json == null || json.isNull(key) ? null : json.optString(key);
    }

    public static int getInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key);
    }

    public static long getLong(JSONObject json, String key) {
        return json == null ? 0 : json.optLong(key);
    }

    public static double getDouble(JSONObject json, String key) {
        // The explicit 0 fallback matters, because plain optDouble gives NaN for a missing or
        // non-numeric value.
        return json == null ? 0 : json.optDouble(key, 0);
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }
}
