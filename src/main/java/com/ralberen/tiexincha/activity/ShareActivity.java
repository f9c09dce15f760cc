/*
 * Shows four share targets and passes the title, summary, link and image from the launching
 * intent's extras to the share helper for the tapped target, then closes. onCreate reads the
 * extras once into fields that onClick reads, and any missing extra stays null.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.view.View;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.qq.QqShareHelper;
import com.ralberen.tiexincha.wxapi.WXApiManager;

public class ShareActivity extends ToolbarActivity implements View.OnClickListener {

    private String title;
    private String summary;
    private String url;
    private String imageUrl;

    @Override
    public void onClick(View v) {
        // The targets arrange the fields differently. Two of them put summary in the first text
        // slot and an empty string in the second, and the two shareWebpage calls differ in their
        // leading argument, 1 or 0.
        int i = v.getId();
        if (i == R.id.wei_xin_peng_you_quan) {
            WXApiManager.getInstance(this).shareWebpage(1, summary,
                    "", url, imageUrl);
        } else if (i == R.id.wei_xin_hao_you) {
            WXApiManager.getInstance(this).shareWebpage(0, title,
                    summary, url, imageUrl);
        } else if (i == R.id.qq_hao_you) {
            QqShareHelper.getInstance(this).shareToFriend(title,
                    summary, url, imageUrl);
        } else if (i == R.id.qq_kong_jian) {
            QqShareHelper.getInstance(this).shareToQzone(summary,
                    "", url, imageUrl);
        }
        // Runs after every click, even one whose id matches no branch, so a single tap always
        // closes the screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.invite_friends);

        findViewById(R.id.wei_xin_peng_you_quan).setOnClickListener(this);
        findViewById(R.id.wei_xin_hao_you).setOnClickListener(this);
        findViewById(R.id.qq_hao_you).setOnClickListener(this);
        findViewById(R.id.qq_kong_jian).setOnClickListener(this);

        title = getIntent().getStringExtra("title");
        summary = getIntent().getStringExtra("summary");
        url = getIntent().getStringExtra("url");
        imageUrl = getIntent().getStringExtra("img_url");
    }
}
