package com.ralberen.tiexincha.request;

import a.a.a.a.e_2;

import android.content.Context;

import b.a.a.c_2;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.result.ServerResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponseHandler extends com.a.a.a.i {

    private BaseRequest request;
    private Context context;

    private ResultCallback callback;
    private c_2 eventBus;

    public ApiResponseHandler(Context context, BaseRequest request, ResultCallback cb) {

        this.context = context;
        this.request = request;

        if (cb != null) {
            this.callback = cb;
        } else {
            this.eventBus = c_2.a();
        }
    }

    private void dispatch(ServerResult result) {
        if (callback == null) {
            eventBus.c(result);
        } else {
            callback.onResult(result);
        }
    }

    @Override
    public void a(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
        ServerResult result = new ServerResult(-100, responseString);
        result.code = request.code;
        dispatch(result);
    }

    @Override
    public void a(int statusCode, e_2[] headers, Throwable throwable, JSONObject errorResponse) {
        ServerResult result = new ServerResult(-100, "");
        result.code = request.code;
        if (errorResponse != null) {
            result.message = errorResponse.toString();
        }
        dispatch(result);
    }

    @Override
    public void a(int statusCode, e_2[] headers, Throwable throwable, JSONArray errorResponse) {
        ServerResult result = new ServerResult(-100, "");
        result.code = request.code;
        if (errorResponse != null) {
            result.message = errorResponse.toString();
        }
        dispatch(result);
    }

    @Override
    public void a(int status, e_2[] headers, JSONArray response) {
        // do nothing
    }

    @Override
    public void a(int status, e_2[] headers, JSONObject response) {
        ServerResult result = ServerResult.parse(response);

        if (request.needsEncrypt() && result.status == 0) {
            RequestCache cache = new RequestCache(response.toString());
            cache.save(RequestCache.getFilePath(request));
        }

        if(request.code != null && request.code.equals("getUserInfo") && result.status == 0) {
            UserInfo userInfo = UserInfo.fromJson(result.data);
            RequestCache cache = new RequestCache(userInfo.userName, userInfo.hasAvatar() ? userInfo.avatar.path : null);
            cache.save(RequestCache.getFilePathByKey("" + userInfo.userId));
        }

        dispatch(result);
    }

    @Override
    public void a(int statusCode, e_2[] headers, String responseString) {

    }
}
