/*
 * Builds the addUserChat request that sends a chat message from userId to friendUserId, with the
 * text under the msg key.
 */
package com.ralberen.tiexincha.request;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUserChatRequest extends BaseRequest{

    private int userId;
    private int friendUserId;
    private String msg;

    public AddUserChatRequest(int userId,int friendUserId,String msg) {
        this.code = "addUserChat";
        this.userId = userId;
        this.friendUserId = friendUserId;
        this.msg = msg;
    }

    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("userId",userId);
        obj.put("friendUserId",friendUserId);
        // A null msg is dropped from the body by org.json rather than sent as a null value.
        obj.put("msg",msg);
        return obj;
    }
}
