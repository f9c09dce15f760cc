package com.ralberen.tiexincha.request;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.AppSettings;
import com.ralberen.tiexincha.model.BaseModel;
import com.ralberen.tiexincha.model.ImageBytesLoader;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.result.LocalResult;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {

    private static volatile ApiClient instance;
    private Context context;

    private static com.loopj.android.http.AsyncHttpClient httpClient;
    private static com.loopj.android.http.SyncHttpClient uploader;


    public static ApiClient getInstance(Context context) {

        //double check lock
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient(context);
                }
            }
        }
        return instance;
    }

    private ApiClient(Context context) {
        this.context = context.getApplicationContext();
        httpClient = new com.loopj.android.http.AsyncHttpClient() {
            // each request gets a context of its own: requests running at once would read each other's connection
            // from a shared one, and one of them fails with "Connection has been shut down"
            @Override
            protected com.loopj.android.http.RequestHandle sendRequest(
                    cz.msebera.android.httpclient.impl.client.DefaultHttpClient client,
                    cz.msebera.android.httpclient.protocol.HttpContext httpContext,
                    cz.msebera.android.httpclient.client.methods.HttpUriRequest uriRequest, String contentType,
                    com.loopj.android.http.ResponseHandlerInterface responseHandler, Context requestContext) {
                return super.sendRequest(client, new cz.msebera.android.httpclient.protocol.BasicHttpContext(httpContext),
                        uriRequest, contentType, responseHandler, requestContext);
            }
        };
        uploader = new com.loopj.android.http.SyncHttpClient();
    }

    private String getApiUrl() {
        final String BASE_URL_DEV = "https://www.platform-host.example/plat/app/appservice";
        final String BASE_URL_QA = "https://www.platform-host.example/platform/app/appservice";
        AppSettings appSettings = AppSettings.getInstance(context);
        int server = appSettings.getServerSelect();

        String url;
        if (server == 2) {
            url = "http://" + appSettings.getCustAddress() + "/platform/app/appservice";
        } else if (server == 1) {
            url = BASE_URL_QA;
        } else {
            url = BASE_URL_DEV;
        }
        return url;
    }
    private String getUploadUrl() {
        final String BASE_URL_DEV = "https://www.platform-host.example/plat/app/fileupload";
        final String BASE_URL_QA = "https://www.platform-host.example/platform/app/fileupload";
        AppSettings appSettings = AppSettings.getInstance(context);
        int server = appSettings.getServerSelect();

        String url;
        if (server == 2) {
            url = "http://" + appSettings.getCustAddress() + "/platform/app/fileupload";
        } else if (server == 1) {
            url = BASE_URL_QA;
        } else {
            url = BASE_URL_DEV;
        }
        return url;
    }
    public static void cancelHandle(com.loopj.android.http.RequestHandle handle) {
        if(handle!=null && !handle.isFinished()) {
            handle.cancel(true);
        }
    }

    public com.loopj.android.http.RequestHandle send(BaseRequest request) {
        return sendWithCallback(request, null);
    }

    public com.loopj.android.http.RequestHandle sendWithCallback(BaseRequest request, ResultCallback callback) {
        com.loopj.android.http.RequestHandle handle = null;

        try {
            if (request.needsEncrypt()) {
                RequestCache cache = RequestCache.loadCache(context, request);
                if (cache != null && cache.isValid()) {
                    ServerResult serverResult = ServerResult.parse(new JSONObject(cache.json));

                    if (callback == null) {
                        EventBus.getDefault().post(serverResult);
                    } else {
                        callback.onResult(serverResult);
                    }

                    return null;
                }
            }

            String requestJsonStr = request.toJsonString();
            cz.msebera.android.httpclient.entity.StringEntity entity = new cz.msebera.android.httpclient.entity.StringEntity(requestJsonStr, "UTF-8");

            handle = httpClient.post(context, getApiUrl(), entity, "application/json",
                    new ApiResponseHandler(context, request, callback));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return handle;
    }

    public PrepareRequestTask loadItems(BaseModel model) {
        PrepareRequestTask task = new PrepareRequestTask(this, model);
        task.execute(new Void[0]);
        return task;
    }

    public PrepareRequestTask loadItemsWithCallback(BaseModel model, ResultCallback callback) {
        PrepareRequestTask task = new PrepareRequestTask(this, model, callback);
        task.execute(new Void[0]);
        return task;
    }

    // 请求微信 access_token
    public void fetchWeixinToken(com.loopj.android.http.RequestParams params, com.loopj.android.http.JsonHttpResponseHandler handler) {
        AppSettings appSettings = AppSettings.getInstance(context);
        String host = appSettings.getServerSelect() == 2 ? "http://" + appSettings.getCustAddress() : "https://api.weixin.qq.com";
        httpClient.get(host + "/sns/oauth2/access_token", params, handler);
    }

    // 上传图片
    public boolean uploadImage(final ProductImage image, int total, int current) {

        boolean uploadSuccess = true;

        if (TextUtils.isEmpty(image.imageId) && AppUtils.isLocalPath(image.localPath)) {

            int userId = UserInfo.getCurrent(context).userId;
            ImageBytesLoader instance = new ImageBytesLoader(context,
                    Uri.parse(AppUtils.toImageUri(image.localPath)));

            byte[] data = instance.read();

            if (data == null) {
                String msg = context.getString(R.string.upload_picture_to_large, image.localPath);
                EventBus.getDefault().post(new LocalResult(-1, msg));
                return false;
            }


            ByteArrayInputStream bs = new ByteArrayInputStream(data);

            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
            params.put("file", bs, "upload.jpg");
            params.put("creator", userId);
            if (!TextUtils.isEmpty(image.extra)) {
                params.put("extra", image.extra);
            }

            String msg = context.getString(R.string.upload_picture_tip, total, current);
            EventBus.getDefault().post(new LocalResult(0, msg));

            uploader.setTimeout(60000);
            uploader.post(getUploadUrl(), params, new com.loopj.android.http.JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    ServerResult result = ServerResult.parse(response);
                    image.imageId = JsonUtils.getString(result.data, "imageId");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.d("ddd", "onFailure:", throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.d("ddd", "onFailure:", throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.d("ddd", "onFailure:" + responseString);
                }
            });

            try {
                bs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(image.imageId)) {
                Log.d("ddd", "upload img fail");
                msg = context.getString(R.string.upload_picture_fail_tip, image.localPath);
                EventBus.getDefault().post(new LocalResult(-1, msg));
                uploadSuccess = false;
            }
        }

        return uploadSuccess;
    }
}
