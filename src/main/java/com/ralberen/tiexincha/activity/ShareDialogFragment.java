/*
 * Shows a dialog without a title that offers four share targets. It hands the content stored by
 * setShareContent to WXApiManager for the two WeChat entries or to QqShareHelper for the two QQ
 * entries. The four strings survive recreation because they are written to the saved state and
 * read back in onCreate. Every tap ends by dismissing the dialog.
 */
package com.ralberen.tiexincha.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.qq.QqShareHelper;
import com.ralberen.tiexincha.wxapi.WXApiManager;

/**
 * 分享弹窗: WeChat moments / friend, QQ friend / Qzone, as ShareActivity does
 */
public class ShareDialogFragment extends DialogFragment implements View.OnClickListener {

    private String title;
    private String desc;
    private String url;
    private String imageUrl;

    public ShareDialogFragment() {
    }

    /**
     * Meant to be called before the dialog is shown; the values are passed on as stored, with no
     * checks.
     */
    public void setShareContent(String title, String desc, String url, String imageUrl) {
        this.title = title;
        this.desc = desc;
        this.url = url;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // recreated (after a rotation, say) without setShareContent: the content comes back from the saved state
        if (savedInstanceState != null) {
            setShareContent(savedInstanceState.getString("title"), savedInstanceState.getString("desc"),
                    savedInstanceState.getString("url"), savedInstanceState.getString("imageUrl"));
        }
    }

    /**
     * These keys must match the ones read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("desc", desc);
        outState.putString("url", url);
        outState.putString("imageUrl", imageUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        view.findViewById(R.id.wei_xin_peng_you_quan).setOnClickListener(this);
        view.findViewById(R.id.wei_xin_hao_you).setOnClickListener(this);
        view.findViewById(R.id.qq_hao_you).setOnClickListener(this);
        view.findViewById(R.id.qq_kong_jian).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.wei_xin_peng_you_quan) {
            // The moments entry passes 1, with desc as the first text and an empty second text;
            // the friend entry below passes 0 with title and desc.
            WXApiManager.getInstance(getActivity()).shareWebpage(1, desc, "", url, imageUrl);
        } else if (i == R.id.wei_xin_hao_you) {
            WXApiManager.getInstance(getActivity()).shareWebpage(0, title, desc, url, imageUrl);
        } else if (i == R.id.qq_hao_you) {
            QqShareHelper.getInstance(getActivity()).shareToFriend(title, desc, url, imageUrl);
        } else if (i == R.id.qq_kong_jian) {
            // Qzone, like moments, takes desc as the first text and an empty second one.
            QqShareHelper.getInstance(getActivity()).shareToQzone(desc, "", url, imageUrl);
        }
        // Reached for every click, so the dialog closes after any share attempt.
        dismiss();
    }
}
