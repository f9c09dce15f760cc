/*
 * Links the current seller to a referee found by phone number. Submitting the number requests that
 * user's info, and the "getUserInfo" reply is parsed into user and shown in a confirmation dialog.
 * The dialog's OK button sends an update pairing the current user's sellerId with the referee's
 * salesManId. The "updateSeller" reply shows a success toast, opens the shop manager screen and
 * closes this one. Replies come through the EventBus, which stays registered for the whole life of
 * the activity, and any failed reply hides the progress and shows the server's message.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.GetUserInfoRequest;
import com.ralberen.tiexincha.request.UpdateSellerRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;

import de.greenrobot.event.EventBus;

public class RefereeInfoActivity extends ToolbarActivity implements View.OnClickListener {
    private EditText refereeInput;
    /**
     * Filled by the lookup reply. showConfirmDialog and submitSellerUpdate both read it, so they
     * run only after a successful lookup.
     */
    public UserInfo user;

    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.conform_user_info);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.conform_user_info, null);
        // Without an avatar, the image view keeps whatever the layout gives it.
        if (this.user.hasAvatar()) {
            ImageView avatarView = (ImageView) dialogView.findViewById(R.id.user_avatar);
            ImageLoader.getInstance().displayImage(this.user.avatar.fullPath, avatarView);
        }
        ((TextView) dialogView.findViewById(R.id.user_name)).setText(this.user.userName);
        ((TextView) dialogView.findViewById(R.id.user_number)).setText(this.user.phone);
        builder.setView(dialogView);
        // Cancel just closes the dialog; nothing is sent and the user can enter another number.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RefereeInfoActivity.this.submitSellerUpdate();
            }
        });
        builder.show();
    }

    private void submitRefereeNumber() {
        String refereeNumber = this.refereeInput.getEditableText().toString();
        // Empty and too-short input get the same hint. The minimum is 11 characters, so a
        // 10-character entry is rejected without sending a request.
        if (TextUtils.isEmpty(refereeNumber)) {
            AppUtils.showToast(this, R.string.hint_input_referee_number);
        } else if (refereeNumber.length() < 11) {
            AppUtils.showToast(this, R.string.hint_input_referee_number);
        } else {
            showProgress(0);
            ApiClient.getInstance(this).send(GetUserInfoRequest.withPhone(refereeNumber));
        }
    }

    private void submitSellerUpdate() {
        String id = UserInfo.getCurrent(this).sellerId;
        String salesManId = this.user.salesManId;
        UpdateSellerRequest request = new UpdateSellerRequest(id, salesManId);
        showProgress(0);
        ApiClient.getInstance(this).send(request);
    }

    @Override
    public void onClick(View v) {
        submitRefereeNumber();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referee_info);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.referee_info);
        this.refereeInput = (EditText) findViewById(R.id.referee_number);
        findViewById(R.id.submit).setOnClickListener(this);
        // Registered here rather than in onResume, so replies still arrive while the activity is
        // in the background.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(Object object) {
        if (object instanceof ServerResult) {
            ServerResult serverResult = (ServerResult) object;
            // A successful reply with any other code is ignored and leaves the progress showing.
            if (serverResult.status == 0) {
                if ("getUserInfo".equals(serverResult.code)) {
                    dismissProgress();
                    this.user = UserInfo.fromJson(serverResult.data);
                    showConfirmDialog();
                } else if ("updateSeller".equals(serverResult.code)) {
                    dismissProgress();
                    AppUtils.showToast(this, R.string.referee_number_submit_success);
                    startActivity(new Intent(this, ShopManagerActivity.class));
                    finish();
                }
            } else {
                dismissProgress();
                AppUtils.showToast(this, serverResult.message);
            }
        }
    }
}
