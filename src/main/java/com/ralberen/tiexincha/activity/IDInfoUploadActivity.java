/*
 * Collects a name and one authorization image, then sends them for the current user's shop. A name
 * and images passed in the intent are filled in up front. Tapping either image view opens a picker
 * under request code 1, and the picked path replaces the first image. Confirm checks the input,
 * shows progress and starts the upload. A ServerResult with code "saveAuthImg" then arrives
 * through EventBus; it ends the progress, drops the cached shop details and returns RESULT_OK.
 * Events are only received between onResume and onPause.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.AuthImageParser;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetShopDetailRequest;
import com.ralberen.tiexincha.request.PrepareRequestTask;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class IDInfoUploadActivity extends ToolbarActivity implements View.OnClickListener {
    private EditText idNameEdit;
    /**
     * This object gathers everything that is sent: the images, the name, the shop id and the
     * picked image path.
     */
    private AuthImageParser uploadInfo;
    private ImageView idCardPhotoView;
    private ImageView authImageView;
    /**
     * Kept so that dismissing the progress dialog can cancel the running upload.
     */
    private PrepareRequestTask uploadTask;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idinfo_upload);

        initToolbar();
        setTitleRes(R.string.upload_id_info);
        setBackVisible(true);

        imageLoader = ImageLoader.getInstance();

        ArrayList<ProductImage> images = getIntent().getParcelableArrayListExtra("images");
        uploadInfo = new AuthImageParser();
        uploadInfo.setImages(images);
        idNameEdit = (EditText) findViewById(R.id.id_name);
        String idName = getIntent().getStringExtra("id_name");
        if (!TextUtils.isEmpty(idName)) {
            idNameEdit.setText(idName);
            // A name supplied by the caller is shown but made non-focusable, so it cannot be typed
            // over.
            idNameEdit.setFocusable(false);
            uploadInfo.setImageRefName(idName);
        }

        UserInfo info = UserInfo.getCurrent(this);
        uploadInfo.setShopId(info.shopId);
        idCardPhotoView = (ImageView) findViewById(R.id.id_card_photo_view);
        authImageView = (ImageView) findViewById(R.id.auth_image);

        idCardPhotoView.setOnClickListener(this);
        authImageView.setOnClickListener(this);

        // When images were passed in, the first one is shown in place of the placeholder view.
        if (uploadInfo.hasImages()) {
            idCardPhotoView.setVisibility(View.GONE);
            authImageView.setVisibility(View.VISIBLE);
            String url = AppUtils.toImageUri(images.get(0).fullPath);
            imageLoader.displayImage(url, authImageView);
        }

        findViewById(R.id.confirm_upload).setOnClickListener(this);
    }

    private void submitInfo() {
        String idName = idNameEdit.getText().toString();
        // The name is read from the field again at submit time, so edits made after onCreate are
        // sent.
        uploadInfo.setImageRefName(idName);

        // Both a picked image path and images are required. If either is missing, a toast is shown
        // and nothing is sent.
        if (TextUtils.isEmpty(uploadInfo.getImagePath()) || !uploadInfo.hasImages()) {
            AppUtils.showToast(this, R.string.toast_info_not_complete);
        } else {
            showProgress(0);
            uploadTask = ApiClient.getInstance(this).uploadAndSend(uploadInfo);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Does nothing before the first submit, when no task exists yet.
        if (uploadTask != null) {
            uploadTask.cancelTaskAndRequest();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the picker opened in onClick. Only the first selected path is
        // used, and it becomes both the image path and the first image.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList<String> imagePaths = data.getStringArrayListExtra("select_result");
            uploadInfo.setImagePath(imagePaths.get(0));
            uploadInfo.updateFirstImage(imagePaths.get(0));
            idCardPhotoView.setVisibility(View.GONE);
            authImageView.setVisibility(View.VISIBLE);
            imageLoader.displayImage(AppUtils.toImageUri(imagePaths.get(0)), authImageView);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.auth_image:
            case R.id.id_card_photo_view:
                // Both the placeholder and the shown image open the same picker, so an image can
                // be picked again.
                AppUtils.selectImage(this, 1);
                break;
            case R.id.confirm_upload:
                submitInfo();
                break;
        }
    }

    @Override
    protected void onPause() {
        // Unregistering here means results that arrive while the activity is paused are not
        // handled by it.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * Every posted object reaches this method, so anything that is not a ServerResult is ignored.
     */
    public void onEvent(Object event) {
        if (!(event instanceof ServerResult)) {
            return;
        }

        ServerResult result = (ServerResult) event;
        if ("saveAuthImg".equals(result.code)) {
            dismissProgress();
            // Removes the cached shop details so the next fetch reflects the new authorization
            // image.
            String key = GetShopDetailRequest.cacheKeyFor(UserInfo.getCurrent(this).shopId);
            RequestCache.deleteCacheByKey(key);
            AppUtils.showToast(this, result.message);
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
