package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.view.View;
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
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.activity_publishing_tips);
        findViewById(R.id.exit).setOnClickListener(this);
        this.webView = (WebView) findViewById(R.id.publishing_tips_doc);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setSupportZoom(false);
        this.webView.getSettings().setBuiltInZoomControls(false);
        this.webView.setBackgroundColor(-16777216);
        this.webView.loadUrl("file:///android_asset/fabujiqiao.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.webView.destroy();
    }
}
