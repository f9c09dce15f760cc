/*
 * One wallet transaction parsed from server JSON; parseList fills each record once and the getters
 * only read it.
 */
package com.ralberen.tiexincha.model;

import com.ralberen.tiexincha.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletRecord {
    private int amount;
    private String type;
    private long date;
    private String name;
    private int status;
    private String statusText;

    public static List<WalletRecord> parseList(JSONArray array) {
        List<WalletRecord> list = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                // getJSONObject throws for an entry that is not an object; that entry is skipped,
                // so the list can be shorter than the array.
                JSONObject json = array.getJSONObject(i);
                WalletRecord record = new WalletRecord();
                // The cast drops any fraction toward zero: 12.9 becomes 12 and -3.5 becomes -3.
                record.amount = (int) JsonUtils.getDouble(json, "transAmt");
                record.type = JsonUtils.getString(json, "transType");
                record.date = JsonUtils.getLong(json, "transDate");
                record.name = JsonUtils.getString(json, "transName");
                record.status = JsonUtils.getInt(json, "transStatus");
                record.statusText = JsonUtils.getString(json, "transStatusText");
                list.add(record);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public int getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }
}
