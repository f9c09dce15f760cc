/*
 * Holds one server reply as type 1: a status, a code naming the request, a message and a data
 * object. Activities receive it from EventBus and match on code before reading status and data.
 */
package com.ralberen.tiexincha.result;

import com.ralberen.tiexincha.util.JsonUtils;

import org.json.JSONObject;

public class ServerResult extends BaseResult {
    public int status = -1;
    public String message;
    public String code;
    public JSONObject data;

    public ServerResult() {
        type = 1;
    }

    public ServerResult(int status, String message) {
        type = 1;
        this.status = status;
        this.message = message;
    }

    /**
     * Status is read from the "statu" key and the message from "msg".
     */
    public static ServerResult parse(JSONObject json) {
        ServerResult serverResult = new ServerResult();
        serverResult.status = JsonUtils.getInt(json, "statu");
        serverResult.code = JsonUtils.getString(json, "code");
        serverResult.message = JsonUtils.getString(json, "msg");
        serverResult.data = JsonUtils.getJSONObject(json, "data");
        return serverResult;
    }

    @Override
    public String toString() {
        // Compact one-line form listing status, message, data and code.
        return "{status:" + status + ",msg:" + message + ",data:" + data + ",code:" + code + "}";
    }
}
