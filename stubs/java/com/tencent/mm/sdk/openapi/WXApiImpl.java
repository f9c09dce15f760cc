// Stand-in for the WeChat SDK's API object: WeChat is not here, so requests are kept and never answered.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXApiImpl implements IWXAPI {
    private BaseReq lastRequest;

    WXApiImpl() {
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        lastRequest = req;
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // The handler is never called here; the SDK calls it for intents that WeChat sends back.
        return false;
    }

    public BaseReq getLastRequest() {
        return lastRequest;
    }
}
