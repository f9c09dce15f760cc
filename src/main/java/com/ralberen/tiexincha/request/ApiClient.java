/*
 * Sends the app's requests to the server as JSON and uploads product images ahead of the requests
 * that need their ids. One instance, built on the first getInstance call, holds the application
 * context and two static clients: an asynchronous one for API calls and token fetches, and a
 * synchronous one for image uploads, which blocks and so must run off the main thread.
 * sendWithCallback first serves a cacheable request from RequestCache when a valid copy exists.
 * Otherwise it posts the request and leaves the reply to ApiResponseHandler. Results go to the
 * given ResultCallback, or to the default EventBus when none is given.
 */
package com.ralberen.tiexincha.request;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.PoolingClientConnectionManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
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

    /**
     * volatile so the double-checked lock in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile ApiClient instance;
    private Context context;

    /**
     * These are static but assigned in the private constructor, so they are created once, when the
     * singleton is first built.
     */
    private static AsyncHttpClient httpClient;
    private static SyncHttpClient uploader;


    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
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
        // The application context is kept rather than the caller's, so the process-wide singleton
        // holds no activity alive.
        this.context = context.getApplicationContext();
        httpClient = new AsyncHttpClient() {
            // each request gets a context of its own: requests running at once would read each other's connection
            // from a shared one, and one of them fails with "Connection has been shut down"
            @Override
            protected RequestHandle sendRequest(
                    DefaultHttpClient client,
                    HttpContext httpContext,
                    HttpUriRequest uriRequest, String contentType,
                    ResponseHandlerInterface responseHandler, Context requestContext) {
                return super.sendRequest(client, new BasicHttpContext(httpContext),
                        uriRequest, contentType, responseHandler, requestContext);
            }

            // loopj's default pool (ThreadSafeClientConnManager) can take back as reusable a connection that a cancel
            // has just shut down (the abort races the reader marking it reusable at the end of the body) and lend it
            // to the next request, which fails with "Connection already shutdown"; this pool drops closed connections
            @Override
            protected ClientConnectionManager createConnectionManager(SchemeRegistry schemeRegistry, BasicHttpParams httpParams) {
                PoolingClientConnectionManager manager = new PoolingClientConnectionManager(schemeRegistry);
                manager.setDefaultMaxPerRoute(DEFAULT_MAX_CONNECTIONS);
                manager.setMaxTotal(DEFAULT_MAX_CONNECTIONS);
                return manager;
            }
        };
        // Blocks the calling thread until its response handler has run; uploadImage relies on this
        // to read imageId right after post returns.
        uploader = new SyncHttpClient();
    }

    /**
     * Picks the API endpoint from the server setting: 2 uses the user-entered custom address over
     * plain http, 1 the QA path, and any other value, including 0, the dev path.
     */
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
    /**
     * Uses the same selection as getApiUrl, but for the file upload endpoint; the two must stay in
     * step when a server option is added.
     */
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
    /**
     * Does nothing for a null handle or one already finished, so callers need not check either
     * case first.
     */
    public static void cancelHandle(RequestHandle handle) {
        if(handle!=null && !handle.isFinished()) {
            handle.cancel(true);
        }
    }

    public RequestHandle send(BaseRequest request) {
        // With no callback, the result is posted on the default EventBus.
        return sendWithCallback(request, null);
    }

    public RequestHandle sendWithCallback(BaseRequest request, ResultCallback callback) {
        // Stays null when the result came from the cache or when building or posting failed, so
        // callers must accept a null handle.
        RequestHandle handle = null;

        try {
            if (request.cachesResponse()) {
                RequestCache cache = RequestCache.loadCache(context, request);
                // A valid cache hit is delivered synchronously on the calling thread, before this
                // method returns, and no network call is made.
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
            // UTF-8 is named explicitly so non-ASCII characters in the JSON are not encoded with
            // the entity's default charset.
            StringEntity entity = new StringEntity(requestJsonStr, "UTF-8");

            handle = httpClient.post(context, getApiUrl(), entity, "application/json",
                    new ApiResponseHandler(context, request, callback));
        } catch (Exception e) {
            // Any failure here, such as bad cached JSON, serialisation or the post itself, is only
            // printed; the caller sees just the null handle.
            e.printStackTrace();
        }

        return handle;
    }

    public PrepareRequestTask uploadAndSend(BaseModel model) {
        // The task uploads the model's pending images in the background and then sends
        // model.createRequest(); it is returned so the caller can stop it with
        // cancelTaskAndRequest.
        PrepareRequestTask task = new PrepareRequestTask(this, model);
        task.execute(new Void[0]);
        return task;
    }

    public PrepareRequestTask uploadAndSendWithCallback(BaseModel model, ResultCallback callback) {
        PrepareRequestTask task = new PrepareRequestTask(this, model, callback);
        task.execute(new Void[0]);
        return task;
    }

    // 请求微信 access_token
    public void fetchWeixinToken(RequestParams params, JsonHttpResponseHandler handler) {
        // With the custom server option, the token call is also routed to the custom host;
        // otherwise it goes to the public WeChat API.
        AppSettings appSettings = AppSettings.getInstance(context);
        String host = appSettings.getServerSelect() == 2 ? "http://" + appSettings.getCustAddress() : "https://api.weixin.qq.com";
        httpClient.get(host + "/sns/oauth2/access_token", params, handler);
    }

    // 上传图片
    public boolean uploadImage(final ProductImage image, int total, int current) {

        // Images that already have an imageId, or that have no local path, are skipped and count
        // as success.
        boolean uploadSuccess = true;

        if (TextUtils.isEmpty(image.imageId) && AppUtils.isLocalPath(image.localPath)) {

            // The current user's id is sent as the file's creator field.
            int userId = UserInfo.getCurrent(context).userId;
            ImageBytesLoader loader = new ImageBytesLoader(context,
                    Uri.parse(AppUtils.toImageUri(image.localPath)));

            byte[] data = loader.read();

            // A null read is reported with the too-large message, posted as a LocalResult with -1,
            // and the upload stops here.
            if (data == null) {
                String msg = context.getString(R.string.upload_picture_to_large, image.localPath);
                EventBus.getDefault().post(new LocalResult(-1, msg));
                return false;
            }


            ByteArrayInputStream bs = new ByteArrayInputStream(data);

            RequestParams params = new RequestParams();
            params.put("file", bs, "upload.jpg");
            params.put("creator", userId);
            if (!TextUtils.isEmpty(image.extra)) {
                params.put("extra", image.extra);
            }

            // Progress is posted as a LocalResult with 0; for example, total 3 and current 2 fill
            // the tip with 3 and 2 in that order.
            String msg = context.getString(R.string.upload_picture_tip, total, current);
            EventBus.getDefault().post(new LocalResult(0, msg));

            // 60000 ms, that is 60 s per upload. It is set on every call because the uploader is
            // shared.
            uploader.setTimeout(60000);
            // Synchronous: the handler methods below run before post returns.
            uploader.post(getUploadUrl(), params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    ServerResult result = ServerResult.parse(response);
                    // The server's imageId is written straight into the image, so the check below,
                    // and later users of the image, see it.
                    image.imageId = JsonUtils.getString(result.data, "imageId");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    // The failure handlers only log. imageId stays empty, and the check after the
                    // post turns that into a failure.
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
                // Safe to close here because the synchronous post has already consumed the stream.
                bs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An empty imageId after the blocking post means the upload failed or the reply
            // carried no id. Both cases post a -1 LocalResult and return false, which makes
            // PrepareRequestTask stop before sending its request.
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
