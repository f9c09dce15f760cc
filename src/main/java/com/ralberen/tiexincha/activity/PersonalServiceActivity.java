/*
 * Hub screen with four entries for personal services. Every tap first checks login; a logged-out
 * user is sent to the login screen for a result instead of the chosen screen. Once logged in, the
 * clicked view's id picks the screen to start, and the authentication entry branches on the
 * current user's authenticated flag.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.util.AppUtils;

public class PersonalServiceActivity extends ToolbarActivity implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        // The id is read before the login check but only used after it, so a logged-out tap on any
        // entry, known or not, opens only the login screen.
        int id = view.getId();
        if (!AppUtils.isLoggedIn(this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            // Request code 0 is used for the login screen, as in the detail screen's chat button.
            startActivityForResult(intent, 0);
            return;
        }
        Intent intent;
        switch (id) {
            case R.id.services_manager:   // 服务管理
                intent = new Intent(this, PersonalServiceManagerActivity.class);
                startActivity(intent);
                break;
            case R.id.services_publish:   // 发布服务
                intent = new Intent(this, PublishPersonalServiceActivity.class);
                startActivity(intent);
                break;
            case R.id.person_authentication:    // 用户认证
                UserInfo userInfo = UserInfo.getCurrent(this);
                // Verified users go straight to their identity details. Others first see the
                // verification tip and are then sent to the identity card screen to start
                // verification.
                if (userInfo.authenticated) {
                    intent = new Intent(this, PersonalIdentityInfoActivity.class);
                    startActivity(intent);
                } else {
                    AppUtils.showToast(this, R.string.person_authentication_tip);
                    startActivity(new Intent(this, PersonalIdentityCardActivity.class));
                }
                break;
            case R.id.person_vip:     // 会员特权
                intent = new Intent(this, PersonVipActivity.class);
                startActivity(intent);
                break;
            // Ids not listed above do nothing for a logged-in user.
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_service);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.personal_service);
        // All four views share this activity as listener, so each id registered here needs a
        // matching case in the onClick switch.
        findViewById(R.id.services_manager).setOnClickListener(this);
        findViewById(R.id.services_publish).setOnClickListener(this);
        findViewById(R.id.person_authentication).setOnClickListener(this);
        findViewById(R.id.person_vip).setOnClickListener(this);
    }
}
