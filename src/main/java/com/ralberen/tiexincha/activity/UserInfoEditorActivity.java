/*
 * Edits the current user's avatar, name and sex on a UserInfo got from UserInfo.getCurrent and
 * uploads it through ApiClient. Picking an avatar goes out to AppUtils.selectImage with request
 * code 10 and comes back in onActivityResult; the sex dialog writes the chosen label into the
 * object right away. The complete text checks the name, then uploadAndSend returns a task that is
 * kept so onDismiss can cancel it. The updateUserInfo answer arrives on EventBus; on success the
 * server's image path is set, the object is saved and the screen closes.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.PrepareRequestTask;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 编辑资料: avatar, name and sex of the logged-in user, saved as UserInfoEditorRegistActivity does
 */
public class UserInfoEditorActivity extends ToolbarActivity implements View.OnClickListener {

    private UserInfo userInfo;
    private ImageView headIcon;
    private EditText nameEdit;
    private TextView sexText;
    /**
     * Null until the first save; kept so onDismiss can cancel the upload and its request.
     */
    private PrepareRequestTask requestTask;

    private AppUtils.OnConfirmListener sexListener = new AppUtils.OnConfirmListener() {
        @Override
        public void onConfirm(int index) {
            // The stored sex is the displayed label from sex_select, chosen by the dialog's index.
            userInfo.sex = getResources().getStringArray(R.array.sex_select)[index];
            sexText.setText(userInfo.sex);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_editor);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.user_info_editor);
        setRightText(0, R.string.complete);
        setRightClickListener(this);

        userInfo = UserInfo.getCurrent(this);
        headIcon = (ImageView) findViewById(R.id.head_icon);
        headIcon.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.name);
        nameEdit.setText(userInfo.userName);
        sexText = (TextView) findViewById(R.id.sex);
        sexText.setText(userInfo.sex);
        findViewById(R.id.sex_layout).setOnClickListener(this);
        if (userInfo.hasAvatar()) {
            ImageLoader.getInstance().displayImage(userInfo.avatar.fullPath, headIcon);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10 matches the code passed to selectImage; a null intent leaves the avatar unchanged.
        if (requestCode == 10 && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra("select_result");
            // The first selected path becomes the avatar and is shown through toImageUri.
            userInfo.avatar = new ProductImage(result.get(0));
            ImageLoader.getInstance().displayImage(AppUtils.toImageUri(result.get(0)), headIcon);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_icon:
                AppUtils.selectImage(this, 10);
                break;
            case R.id.sex_layout:
                AppUtils.showConfirmDialog(this, sexListener, getResources().getStringArray(R.array.sex_select));
                break;
            case R.id.right_text:
                String name = nameEdit.getText().toString();
                // An empty name stops the save with a hint and leaves the stored name as it was.
                if (TextUtils.isEmpty(name)) {
                    AppUtils.showToast(this, R.string.name_tip);
                    break;
                }
                userInfo.userName = name;
                showProgress(0);
                // uploadAndSend takes the whole object, so the avatar and sex picked earlier go
                // along with the name.
                requestTask = ApiClient.getInstance(this).uploadAndSend(userInfo);
                break;
        }
    }

    public void onEvent(Object event) {
        if (event instanceof ServerResult) {
            ServerResult result = (ServerResult) event;
            if ("updateUserInfo".equals(result.code)) {
                dismissProgress();
                AppUtils.showToast(this, result.message);
                if (result.status == 0) {
                    // The avatar is set from the imageFullPath in the answer before the object is
                    // saved locally.
                    userInfo.setHeadIcon(JsonUtils.getString(result.data, "imageFullPath"));
                    userInfo.save(this);
                    finish();
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Called when a dialog is dismissed; if a save was started, its upload and request are
        // cancelled.
        if (requestTask != null) {
            requestTask.cancelTaskAndRequest();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so an answer that arrives while paused is not handled
        // here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
