/*
 * Shows the legal information page bundled in the app's assets, in a WebView below a toolbar with
 * a back button.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.ralberen.tiexincha.R;

public class LegalInformationActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_information);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.user_legal_information);
        WebView webView = (WebView)findViewById(R.id.html_view);
        String filePath = "file:///android_asset/legal_information.html";
        webView.loadUrl(filePath);
    }
}
