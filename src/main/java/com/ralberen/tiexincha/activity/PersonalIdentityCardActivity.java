/*
 * Collects a real name, an ID number and an ID photo and submits them as an AuthInfo upload. The
 * fields are prefilled from intent extras, and an image path from the extras counts as a photo, so
 * the text can be changed without picking a new one. The photo picker returns through
 * onActivityResult into photoPath. The server reply arrives through EventBus in onEvent, which is
 * registered only between onResume and onPause.
 */
package com.ralberen.tiexincha.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.AuthInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.PrepareRequestTask;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class PersonalIdentityCardActivity extends ToolbarActivity implements View.OnClickListener {
    private EditText nameEdit;
    private EditText idNumberEdit;
    private ImageView photoView;
    private String initialRealName;
    private String initialCreditNo;
    private String existingImagePath;
    private String photoPath;
    private ImageLoader imageLoader;
    private PrepareRequestTask uploadRequest;

    /**
     * Checks the name, then the ID number, then the photo, and stops with a toast at the first one
     * missing.
     */
    private void submitAuth() {
        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            AppUtils.showToast(this, R.string.toast_input_real_name);
            return;
        }
        String idNumber = idNumberEdit.getText().toString();
        if (TextUtils.isEmpty(idNumber)) {
            AppUtils.showToast(this, R.string.toast_input_id_num);
            return;
        }
        // Either a new pick or an image from the extras is enough; when only the latter exists,
        // photoPath stays null and is set on AuthInfo as it is.
        if (TextUtils.isEmpty(photoPath) && TextUtils.isEmpty(existingImagePath)) {
            AppUtils.showToast(this, R.string.toast_input_id_photo);
            return;
        }
        AuthInfo authInfo = new AuthInfo();
        authInfo.setCreditNo(idNumber);
        authInfo.setRealName(name);
        authInfo.setCreditImagePath(photoPath);
        authInfo.setSalesManId(UserInfo.getCurrent(this).salesManId);

        showProgress(0);
        // The upload task is kept so onDismiss can cancel it.
        uploadRequest = ApiClient.getInstance(this).uploadAndSend(authInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the selectImage call in onClick, and only the first selected path
        // is used.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> imagePaths = data.getStringArrayListExtra("select_result");
            photoPath = imagePaths.get(0);
            // A local pick is shown through AppUtils.toImageUri, unlike the path from the extras,
            // which onCreate loads directly.
            imageLoader.displayImage(AppUtils.toImageUri(photoPath), photoView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_card_photo_view:
                AppUtils.selectImage(this, 1);
                break;
            case R.id.confirm_upload:
                submitAuth();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_identity_card);
        initToolbar();
        setTitleRes(R.string.personal_identity_card);
        setBackVisible(true);
        imageLoader = ImageLoader.getInstance();
        Intent intent = getIntent();
        existingImagePath = intent.getStringExtra("creditImgPath");
        initialRealName = intent.getStringExtra("realName");
        initialCreditNo = intent.getStringExtra("creditNo");
        nameEdit = (EditText) findViewById(R.id.name);
        idNumberEdit = (EditText) findViewById(R.id.id_card_number);
        findViewById(R.id.confirm_upload).setOnClickListener(this);
        photoView = (ImageView) findViewById(R.id.id_card_photo_view);
        photoView.setOnClickListener(this);
        nameEdit.setText(initialRealName);
        idNumberEdit.setText(initialCreditNo);
        // The stored photo is shown only when a path was passed.
        if (!TextUtils.isEmpty(existingImagePath)) {
            imageLoader.displayImage(existingImagePath, photoView);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (uploadRequest != null) {
            // Dismissing the progress dialog cancels the upload if it is still running.
            uploadRequest.cancelTaskAndRequest();
        }
    }

    public void onEvent(Object object) {
        if (object instanceof ServerResult) {
            ServerResult result = (ServerResult) object;
            if ("personAuth".equals(result.code)) {
                dismissProgress();
                // On a non-zero status the progress is dismissed but the screen stays open with no
                // message, keeping the form for another try.
                if (result.status == 0) {
                    AppUtils.showToast(this, result.message);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Once unregistered, a reply that arrives while the screen is paused is not handled here.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
}
