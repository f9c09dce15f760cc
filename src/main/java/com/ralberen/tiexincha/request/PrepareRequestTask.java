/*
 * Runs a model's pending image uploads on a background thread, then sends the model's request on
 * the main thread. doInBackground counts the images still to upload and uploads them in order. It
 * returns model.createRequest() only if every upload succeeded, and null otherwise. onPostExecute
 * sends that request and keeps the handle for cancelTaskAndRequest.
 */
package com.ralberen.tiexincha.request;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.loopj.android.http.RequestHandle;
import com.ralberen.tiexincha.model.BaseModel;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.List;

public class PrepareRequestTask extends AsyncTask {

    private ApiClient apiClient;
    private BaseModel model;
    private RequestHandle requestHandle;
    private ResultCallback callback;

    public PrepareRequestTask(ApiClient apiClient, BaseModel model) {
        this(apiClient, model, null);
    }

    public PrepareRequestTask(ApiClient apiClient, BaseModel model, ResultCallback cb) {
        this.apiClient = apiClient;
        this.model = model;
        this.callback = cb;
    }

    protected BaseRequest prepareRequest() {

        BaseRequest result = null;
        List<ProductImage> imgList = model.getImages();

        int total = 0;
        // The pending images are counted first so progress reads as current of total; for example,
        // 3 pending images report 1, 2 and 3 of 3.
        for (ProductImage img : imgList) {
            if (img != null && TextUtils.isEmpty(img.imageId) && AppUtils.isLocalPath(img.localPath)) {
                total++;
            }
        }

        int current = 0;

        for (ProductImage img : imgList) {
            if (img == null) continue;

            if (TextUtils.isEmpty(img.imageId) && AppUtils.isLocalPath(img.localPath)) {
                current++;
            }

            // Called for every non-null image. uploadImage skips images that need no upload, and
            // current advances only for those that do.
            boolean success = apiClient.uploadImage(img, total, current);

            if (!success) {
                // result is still null here, so onPostExecute sends nothing.
                return result;
            }
        }

        result = model.createRequest();

        return result;
    }

    /**
     * A task cancelled before it finishes never reaches onPostExecute, so no request goes out. If
     * a request was already sent, its handle is cancelled too.
     */
    public void cancelTaskAndRequest() {
        if(!isCancelled()) {
            cancel(true);
        }

        if(requestHandle!=null && !requestHandle.isFinished()) {
            requestHandle.cancel(true);
        }
    }

    protected void sendRequest(BaseRequest request) {
        if (request != null) {
            if (callback == null) {
                requestHandle = apiClient.send(request);
            } else {
                requestHandle = apiClient.sendWithCallback(request, callback);
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return prepareRequest();
    }

    @Override
    protected void onPostExecute(Object o) {
        sendRequest((BaseRequest) o);
    }
}
