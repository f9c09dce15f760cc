/*
 * Shares a link to QQ by sending a text Intent limited to the QQ package; Qzone sharing goes the
 * same way.
 */
package com.ralberen.tiexincha.qq;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;

/**
 * QQ分享: a plain share Intent addressed to the QQ app (no QQ SDK)
 */
public class QqShareHelper {

    private Context context;

    private QqShareHelper(Context context) {
        this.context = context;
    }

    public static QqShareHelper getInstance(Context context) {
        // Each call returns a new helper bound to the given context.
        return new QqShareHelper(context);
    }

    public void shareToFriend(String title, String summary, String url, String imageUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("com.tencent.mobileqq");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The text is title, summary and url on three lines.
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + summary + "\n" + url);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(context, R.string.qq_not_installed);
        }
    }

    // the QQ app offers Qzone among its own share targets
    public void shareToQzone(String title, String summary, String url, String imageUrl) {
        shareToFriend(title, summary, url, imageUrl);
    }
}
