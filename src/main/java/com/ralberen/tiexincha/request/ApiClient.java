package com.ralberen.tiexincha.request;

import a.a.a.a.e_2;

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

import b.a.a.c_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {

    private static ApiClient instance;
    private Context context;

    private static com.a.a.a.a_2 httpClient;
    private static com.a.a.a.u uploader;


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
        httpClient = new com.a.a.a.a_2();
        uploader = new com.a.a.a.u();
    }

    private String getApiUrl() {
        final String BASE_URL_DEV = "https://www.platform-host.example/plat/app/appservice";
        final String BASE_URL_QA = "https://www.platform-host.example/platform/app/appservice";
        AppSettings appSettings = AppSettings.getInstance(context);
        int server = appSettings.getServerSelect();

        String url;
        if (server == 2) {
            url = appSettings.getCustAddress() + "/platform/app/appservice";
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
            url = appSettings.getCustAddress() + "/platform/app/fileupload";
        } else if (server == 1) {
            url = BASE_URL_QA;
        } else {
            url = BASE_URL_DEV;
        }
        return url;
    }
    public static void cancelHandle(com.a.a.a.p handle) {
        if(handle!=null && !handle.a()) {
            handle.a(true);
        }
    }

    public com.a.a.a.p send(BaseRequest request) {
        return sendWithCallback(request, null);
    }

    public com.a.a.a.p sendWithCallback(BaseRequest request, ResultCallback callback) {
        com.a.a.a.p handle = null;

        try {
            if (request.needsEncrypt()) {
                RequestCache cache = RequestCache.loadCache(context, request);
                if (cache != null && cache.isValid()) {
                    ServerResult serverResult = ServerResult.parse(new JSONObject(cache.json));

                    if (callback == null) {
                        c_2.a().c(serverResult);
                    } else {
                        callback.onResult(serverResult);
                    }

                    return null;
                }
            }

            String requestJsonStr = request.toJsonString();
            a.a.a.a.g.g entity = new a.a.a.a.g.g(requestJsonStr, "UTF-8");

            handle = httpClient.a(context, getApiUrl(), entity, "application/json",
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
    public void fetchWeixinToken(com.a.a.a.q params, com.a.a.a.i handler) {
        httpClient.a("https://api.weixin.qq.com/sns/oauth2/access_token", params, handler);
    }

    // 上传图片
    public boolean uploadImage(final ProductImage image, int total, int current) {

        boolean uploadSuccess = true;

        if (TextUtils.isEmpty(image.imageId) && AppUtils.isLocalPath(image.path)) {

            int userId = UserInfo.getCurrent(context).userId;
            ImageBytesLoader instance = new ImageBytesLoader(context,
                    Uri.parse(AppUtils.toFilePath(image.path)));

            byte[] data = instance.read();

            if (data == null) {
                String msg = context.getString(R.string.upload_picture_to_large, image.path);
                c_2.a().c(new LocalResult(-1, msg));
                return false;
            }


            ByteArrayInputStream bs = new ByteArrayInputStream(data);

            com.a.a.a.q params = new com.a.a.a.q();
            params.a("file", bs, "upload.jpg");
            params.a("creator", userId);
            if (!TextUtils.isEmpty(image.extra)) {
                params.a("extra", image.extra);
            }

            String msg = context.getString(R.string.upload_picture_tip, total, current);
            c_2.a().c(new LocalResult(0, msg));

            uploader.a(60000);
            uploader.b(getUploadUrl(), params, new com.a.a.a.i() {

                @Override
                public void a(int statusCode, e_2[] headers, JSONObject response) {
                    ServerResult result = ServerResult.parse(response);
                    image.imageId = JsonUtils.getString(result.data, "imageId");
                }

                @Override
                public void a(int statusCode, e_2[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.a(statusCode, headers, throwable, errorResponse);
                    Log.d("ddd", "onFailure:", throwable);
                }

                @Override
                public void a(int statusCode, e_2[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.a(statusCode, headers, throwable, errorResponse);
                    Log.d("ddd", "onFailure:", throwable);
                }

                @Override
                public void a(int statusCode, e_2[] headers, String responseString, Throwable throwable) {
                    super.a(statusCode, headers, responseString, throwable);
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
                msg = context.getString(R.string.upload_picture_fail_tip, image.path);
                c_2.a().c(new LocalResult(-1, msg));
                uploadSuccess = false;
            }
        }

        return uploadSuccess;
    }
}
