/*
 * Turns the HTTP reply to one API request into a ServerResult and hands it to the ResultCallback
 * if one was given, otherwise to the default EventBus. Each failure overload builds the result
 * with -100 and tags it with the request's code. A JSON object reply is parsed, and it is stored
 * in RequestCache when the request caches responses and the status is 0. For a successful
 * getUserInfo, the user's name and avatar path are also cached under the user id.
 */
package com.ralberen.tiexincha.request;

import cz.msebera.android.httpclient.Header;

import android.content.Context;

import de.greenrobot.event.EventBus;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.result.ServerResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponseHandler extends JsonHttpResponseHandler {

    private BaseRequest request;

    /**
     * The constructor sets exactly one of callback and eventBus, and dispatch relies on that.
     */
    private ResultCallback callback;
    private EventBus eventBus;

    public ApiResponseHandler(Context context, BaseRequest request, ResultCallback cb) {

        this.request = request;

        if (cb != null) {
            this.callback = cb;
        } else {
            this.eventBus = EventBus.getDefault();
        }
    }

    private void dispatch(ServerResult result) {
        if (callback == null) {
            eventBus.post(result);
        } else {
            callback.onResult(result);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        ServerResult result = new ServerResult(-100, responseString);
        // request.code lets listeners match a failure to the request that caused it.
        result.code = request.code;
        dispatch(result);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        ServerResult result = new ServerResult(-100, "");
        result.code = request.code;
        if (errorResponse != null) {
            result.message = errorResponse.toString();
        }
        dispatch(result);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        ServerResult result = new ServerResult(-100, "");
        result.code = request.code;
        if (errorResponse != null) {
            result.message = errorResponse.toString();
        }
        dispatch(result);
    }

    /**
     * Array and plain-string success replies are not dispatched at all.
     */
    @Override
    public void onSuccess(int status, Header[] headers, JSONArray response) {
        // do nothing
    }

    @Override
    public void onSuccess(int status, Header[] headers, JSONObject response) {
        ServerResult result = ServerResult.parse(response);

        // Only replies with status 0 are cached, so a later cache hit never replays an error.
        if (request.cachesResponse() && result.status == 0) {
            RequestCache cache = new RequestCache(response.toString());
            cache.save(RequestCache.getFilePath(request));
        }

        if(request.code != null && request.code.equals("getUserInfo") && result.status == 0) {
            UserInfo userInfo = UserInfo.fromJson(result.data);
            // The avatar path is stored as null when the user has no avatar.
            RequestCache cache = new RequestCache(userInfo.userName, userInfo.hasAvatar() ? userInfo.avatar.fullPath : null);
            cache.save(RequestCache.getFilePathByKey("" + userInfo.userId));
        }

        dispatch(result);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {

    }
}
