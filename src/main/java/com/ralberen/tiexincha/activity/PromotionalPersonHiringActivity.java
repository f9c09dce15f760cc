/*
 * Shows a recruitment page from a bundled HTML asset in a WebView, with buttons to call a fixed
 * number or to apply. Applying checks login and agent state. A logged-out user is sent to login
 * for a result, and a successful return replays the apply click so the same checks run for the new
 * user. The nested WebView drops touch-downs that come too soon after the previous one.
 */
package com.ralberen.tiexincha.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.model.UserInfo;

/***
 * 招聘推广者
 */
public class PromotionalPersonHiringActivity extends ToolbarActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotional_person_hiring);

        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.hiring);
        resetToolbarStyle();

        findViewById(R.id.contact_us).setOnClickListener(this);
        findViewById(R.id.apply).setOnClickListener(this);

        //添加网页
        WebView webView = new TouchFilterWebView(this);
        // A wide viewport with overview mode fits the page to the screen width; both zoom settings
        // below are turned off.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // 用于设置webview放大
        webView.getSettings().setSupportZoom(false);
        //用于设置webview放大
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setBackgroundColor(Color.argb(255,0,171,236));
        webView.loadUrl("file:///android_asset/zhaomu.html");
        // The WebView is built in code and placed inside the R.id.web container.
        LinearLayout layout = (LinearLayout) findViewById(R.id.web);
        layout.addView(webView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Only LoginActivity is started for a result here, so RESULT_OK means a login finished
            // and the apply checks run again.
            onClick(findViewById(R.id.apply));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.contact_us:
                AppUtils.callPhone(this, "4000000000");
                break;
            case R.id.apply:
                if (AppUtils.isLoggedIn(this)) {
                    UserInfo userInfo = UserInfo.getCurrent(this);
                    // Three outcomes: an existing agent gets a toast, agentState 10 gets the
                    // registration-in-progress toast, and anyone else opens the application form.
                    if (userInfo.isAgent()) {
                        AppUtils.showToast(this, R.string.toast_already_agent);
                    } else if (userInfo.agentState == 10) {
                        AppUtils.showToast(this, R.string.toast_regist_agent_ing);
                    } else {
                        Intent intent = new Intent(this, ApplyInfoEditorActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, 0);
                }

                break;
        }
    }

    /**
     * 此WebView屏蔽快速双击放大
     */
    public class TouchFilterWebView extends WebView {

        /**
         * Time of the previous ACTION_DOWN in milliseconds, updated even when that touch is
         * swallowed.
         */
        private long lastTouchTime = 0;//最后一次点击时间

        public TouchFilterWebView(Context context) {
            super(context);
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    long now = System.currentTimeMillis();
                    // Example: downs at 1000 ms and 1200 ms mean the second is consumed; a third
                    // at 1600 ms is 400 ms after 1200 ms and passes. Because the time still
                    // updates on swallowed taps, a steady run of fast taps keeps being swallowed.
                    if (now - lastTouchTime < 300) {//屏蔽两次点击间隔少于300毫秒的动作
                        lastTouchTime = now;
                        return true;
                    }
                    lastTouchTime = now;
                    break;
            }

            // Move and up events, including those of a swallowed gesture, still reach the normal
            // WebView handling.
            return super.onTouchEvent(event);
        }
    }
}
