/*
 * Fetches a user's profile under getUserInfo, by id or by phone number. ApiResponseHandler also
 * caches the name and avatar from a successful reply.
 */
package com.ralberen.tiexincha.request;

import com.ralberen.tiexincha.TiexinchaApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoRequest extends BaseRequest {

    private String userId;

    private String phoneNO;

    public static GetUserInfoRequest withPhone(String phoneNO) {
        // The id is left empty, so the server receives an empty userId alongside the phone number.
        GetUserInfoRequest req = new GetUserInfoRequest("");
        req.phoneNO = phoneNO;
        return req;
    }

    public GetUserInfoRequest(String userId) {
        this.code = "getUserInfo";
        this.userId = userId;
    }


    /**
     * Sends through the app-context client without a callback, so the result arrives on the
     * default EventBus.
     */
    public static void sendUserInfo(String userId) {
        GetUserInfoRequest request = new GetUserInfoRequest(userId);
        ApiClient.getInstance(TiexinchaApplication.getAppContext()).send(request);
    }


    @Override
    protected JSONObject buildJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("userId",userId);
        // phoneNO is null for lookups by id, so org.json omits it.
        obj.put("phoneNO", phoneNO);
        return obj;
    }
}
