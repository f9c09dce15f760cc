/*
 * Withdrawal form values kept in one static instance shared across callers. toJson turns them into
 * a request body, sending amount as "amt".
 */
package com.ralberen.tiexincha.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawalState {
    public int amount;
    public String targetName;
    public String targetAccount;
    public String validateCode;
    public String phoneNO;
    public String salesManId;
    public int userId;

    /**
     * Shared mutable holder; after clearInstance it is null until a caller assigns a new object.
     */
    public static WithdrawalState instance;

    public static void clearInstance(){
        instance = null;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("amt", amount);
        json.put("targetName", targetName);
        json.put("targetAccount", targetAccount);
        json.put("validateCode", validateCode);
        json.put("phoneNO", phoneNO);
        json.put("userId", userId);
        json.put("salesManId", salesManId);
        return json;
    }
}
