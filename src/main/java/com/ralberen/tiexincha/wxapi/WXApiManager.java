/*
 * Process-wide holder of one WeChat IWXAPI, registered once when first built and then used to
 * share web links, start payments and ask for login authorization. Each send builds an SDK request
 * and hands it to sendReq. The answers come back asynchronously through the handler given to
 * handleIntent, and the shown WXEntryActivity is where the auth and pay responses are handled.
 */
package com.ralberen.tiexincha.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.JsonUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class WXApiManager {
    private static WXApiManager instance;

    private Context context;
    private IWXAPI wxApi;

    /**
     * The first caller's context is kept for the life of the process; the contexts passed on later
     * calls are ignored.
     */
    public static WXApiManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WXApiManager.class) {
                if (instance == null) {
                    instance = new WXApiManager(context);
                }
            }
        }
        return instance;
    }

    private WXApiManager(Context context) {
        this.context = context;
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        // Registration happens here, once, before any request the other methods send.
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    private String buildTransaction(final String type) {

        // The ternary covers the whole concatenation: null gives just the millisecond count, and
        // otherwise the type is prefixed, e.g. "webpage" followed by the digits.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    /**
     * Encodes as PNG, which is lossless, so the quality argument of 100 has no effect; when
     * isRecycle is true the bitmap is freed after encoding and must not be used by the caller
     * again.
     */
    public static byte[] compressBitmap(Bitmap in, boolean isRecycle) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        in.compress(Bitmap.CompressFormat.PNG, 100, os);
        if (isRecycle && in != null && !in.isRecycled()) {
            in.recycle();
        }
        byte[] data = os.toByteArray();
        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

	// 微信分享链接
    public void shareWebpage(int scene, String title, String content, String contentUrl, String imgUrl) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = contentUrl;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        Bitmap thumb = null;
        // loadImageSync blocks the calling thread until the image is downloaded and decoded; any
        // exception during loading or scaling leaves thumb null.
        if(imgUrl != null) {
            try {
                Bitmap map = ImageLoader.getInstance().loadImageSync(imgUrl);
                // The thumbnail is scaled to a fixed 100 by 100 pixels before it is encoded.
                thumb = Bitmap.createScaledBitmap(map, 100, 100, true);
                if (map != null) { map.isRecycled(); }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        byte[] thumbBytes = null;
        // With no image URL, or if loading it failed, the app logo is used as the thumbnail
        // instead.
        if (thumb == null) {
            thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo);
        }

        // Passing true frees the thumbnail bitmap once it has been encoded into bytes.
        thumbBytes = compressBitmap(thumb, true);

        msg.thumbData = thumbBytes;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;

        wxApi.sendReq(req);
    }

    /**
     * Copies the payment fields from the server's JSON into a PayReq; if any step throws, the
     * error is logged and nothing is sent.
     */
    public void sendPayRequest(JSONObject json) {
        try {
            PayReq request = new PayReq();
            request.appId = JsonUtils.getString(json, "appid");
            request.partnerId = JsonUtils.getString(json, "partnerid");
            request.prepayId = JsonUtils.getString(json, "prepayid");
            request.nonceStr = JsonUtils.getString(json, "noncestr");
            request.timeStamp = JsonUtils.getString(json, "timestamp");
            request.packageValue = JsonUtils.getString(json, "package");
            request.sign = JsonUtils.getString(json, "sign");
            // Joins transactionNo and feesCode with '#'; WeChat returns this string in
            // PayResp.extData, and WXEntryActivity forwards it to CheckTransactionStatusRequest.
            request.extData = JsonUtils.getString(json, "transactionNo") + "#"
                    + JsonUtils.getString(json, "feesCode");
            wxApi.sendReq(request);
        } catch (Exception e) {
            Log.d("ddd", "pay error " + e.getMessage());
        }
    }

    public void sendAuthRequest() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        wxApi.sendReq(req);
    }
}
