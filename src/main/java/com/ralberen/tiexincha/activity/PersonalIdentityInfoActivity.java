/*
 * Shows the current person authentication record: photo, real name and status text. Each onResume
 * registers with EventBus and sends a QueryPersonAuthRequest, and onEvent turns the
 * queryPersonAuth reply into authInfo and displays it. Tapping the card row opens
 * PersonalIdentityCardActivity with the current values, and coming back triggers a fresh query.
 */
package com.ralberen.tiexincha.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.AuthInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.QueryPersonAuthRequest;
import com.ralberen.tiexincha.result.ServerResult;

import de.greenrobot.event.EventBus;

public class PersonalIdentityInfoActivity extends ToolbarActivity implements View.OnClickListener {
    private TextView realNameView;
    private TextView authStatusView;
    private AuthInfo authInfo;
    private ImageView authImageView;
    private RequestHandle requestHandle;

    private void showAuthInfo() {
        // The image is loaded only when a path exists, while the name and status are set every
        // time.
        if (!TextUtils.isEmpty(authInfo.getCreditImgPath())) {
            ImageLoader.getInstance().displayImage(authInfo.getCreditImgPath(), authImageView);
        }
        realNameView.setText(authInfo.getRealName());
        authStatusView.setText(authInfo.getAuthStatusText());
    }

    private void requestAuthInfo() {
        UserInfo session = UserInfo.getCurrent(this);
        showProgress(0);
        QueryPersonAuthRequest entity = new QueryPersonAuthRequest(session.salesManId);
        // The handle is kept so onDismiss can cancel the query when its progress dialog is
        // dismissed.
        requestHandle = ApiClient.getInstance(this).send(entity);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Taps do nothing until the first reply has set authInfo.
        if (R.id.identity_card_layout == id && authInfo != null) {
            Intent intent = new Intent(this, PersonalIdentityCardActivity.class);
            intent.putExtra("realName", authInfo.getRealName());
            intent.putExtra("creditNo", authInfo.getCreditNo());
            intent.putExtra("creditImgPath", authInfo.getCreditImgPath());
            intent.putExtra("creditImgId", authInfo.getCreditImgId());
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_identity_info);
        initToolbar();
        setTitleRes(R.string.personal_identity_card);
        setBackVisible(true);
        authImageView = (ImageView) findViewById(R.id.auth_image);
        realNameView = (TextView) findViewById(R.id.real_name);
        authStatusView = (TextView) findViewById(R.id.auth_status);
        findViewById(R.id.identity_card_layout).setOnClickListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ApiClient.cancelHandle(requestHandle);
    }

    public void onEvent(Object object) {
        if (object instanceof ServerResult) {
            ServerResult result = (ServerResult) object;
            if ("queryPersonAuth".equals(result.code)) {
                dismissProgress();
                // Any queryPersonAuth reply replaces authInfo and redraws the views, whatever its
                // status.
                authInfo = AuthInfo.fromJson(result.data);
                showAuthInfo();
            }
        }
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before requestAuthInfo lets the reply reach onEvent even if it comes back
        // quickly.
        EventBus.getDefault().register(this);
        requestAuthInfo();
    }
}
