/*
 * Activity that receives WeChat SDK responses: onCreate hands the launching intent to
 * handleIntent, which calls back onReq or onResp. A successful login runs in steps: the auth code
 * is exchanged for a token through ApiClient, the token response's unionid is sent in a
 * ThirdLoginRequest, and the server's answer arrives on EventBus as a ServerResult. Status 0 saves
 * the user and closes the activity, while any other thirdLogin status opens RegisterActivity with
 * the unionid. A pay response starts an order check and closes the activity at once.
 */
package com.ralberen.tiexincha.wxapi;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.RegisterActivity;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.CheckTransactionStatusRequest;
import com.ralberen.tiexincha.request.ThirdLoginRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;
    /**
     * Kept as a field because the server's thirdLogin answer arrives later through onEvent, which
     * passes it on to registration.
     */
    private String unionId;

    /**
     * Non-static inner class so it can set unionId and finish this activity.
     */
    public class WxLoginResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // the response carries access and refresh tokens, so it is not logged
            Log.d("ddd", "onSuccess");
            // A missing unionid is treated as WeChat rejecting the code, and the activity closes.
            unionId = JsonUtils.getString(response, "unionid");
            if (unionId == null) { // WeChat refused the code (errcode)
                finish();
                return;
            }
            sendWechatBind(unionId);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            // An array body is only logged and the activity stays open.
            Log.d("ddd", "onSuccess 22 " + response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.d("ddd", "onFailure " + responseString);
            finish();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            finish();
        }
    }

    /**
     * Exchanges the one-time auth code for a token using the authorization_code grant; the reply
     * goes to WxLoginResponseHandler.
     */
    private void requestAccessToken(String code) {
        RequestParams params = new RequestParams();
        params.put("appid", "YOUR_WECHAT_APP_ID");
        params.put("secret", "YOUR_WECHAT_APP_SECRET");
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        WxLoginResponseHandler handler = new WxLoginResponseHandler();
        ApiClient.getInstance(this).fetchWeixinToken(params, handler);
    }

    /**
     * The result is not returned here; it reaches onEvent as a ServerResult with code
     * "thirdLogin".
     */
    private void sendWechatBind(String loginKey) {
        ThirdLoginRequest request = new ThirdLoginRequest(loginKey);
        ApiClient.getInstance(this).send(request);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        wxApi = WXApiManager.getInstance(this).getWxApi();
        wxApi.handleIntent(getIntent(), this);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in onResume.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check stops a second registration each time the activity is resumed again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendAuth.Resp) {
            // Any code other than ERR_OK, such as the user cancelling or denying, closes the
            // activity without logging in.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                    requestAccessToken(resp.code);
                    break;
                default:
                    finish();
                    break;
            }
        } else if (baseResp instanceof PayResp) {
            // 支付完成后向服务器确认订单，结果由支付页面处理
            ApiClient.getInstance(this).send(new CheckTransactionStatusRequest(((PayResp) baseResp).extData));
            finish();
        }
    }

    /**
     * Having an Object parameter means every posted event reaches this method; anything that is
     * not a thirdLogin ServerResult is ignored.
     */
    public void onEvent(Object event) {
        if (event instanceof ServerResult) {
            ServerResult serverResult = (ServerResult) event;
            if ("thirdLogin".equals(serverResult.code) && serverResult.status == 0) {
                UserInfo.fromJson(serverResult.data).save(this);
                finish();
            } else if ("thirdLogin".equals(serverResult.code)) {
                Intent intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("is_from_third", true);
                intent.putExtra("loginKey", unionId);
                startActivity(intent);
                finish();
            }
        }
    }
}
