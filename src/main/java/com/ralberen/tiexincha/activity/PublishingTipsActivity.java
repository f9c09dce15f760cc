/*
 * Shows the bundled publishing-tips page full screen in a WebView on a black background and closes
 * when the exit view is tapped.
 */
package com.ralberen.tiexincha.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ralberen.tiexincha.R;

public class PublishingTipsActivity extends ToolbarActivity implements View.OnClickListener {
    private WebView webView;

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_publishing_tips);
        findViewById(R.id.exit).setOnClickListener(this);
        this.webView = (WebView) findViewById(R.id.publishing_tips_doc);
        // Wide viewport with overview mode fits the page to the screen width, and zoom is turned
        // off so the layout stays fixed.
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setSupportZoom(false);
        this.webView.getSettings().setBuiltInZoomControls(false);
        this.webView.setBackgroundColor(Color.BLACK);
        this.webView.loadUrl("file:///android_asset/fabujiqiao.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources together with the activity.
        this.webView.destroy();
    }
}
