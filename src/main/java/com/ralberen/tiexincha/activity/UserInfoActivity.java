/*
 * Hosts UserInfoFragment, created with null arguments, in its content area below a toolbar with a
 * back button.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;

import com.ralberen.tiexincha.R;

/**
 * 个人资料: hosts UserInfoFragment
 */
public class UserInfoActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.detail_info);
        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.user_info_content, UserInfoFragment.newInstance(null, null)).commit();
        }
    }
}
