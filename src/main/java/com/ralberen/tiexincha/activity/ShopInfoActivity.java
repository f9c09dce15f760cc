/*
 * Shows a fullscreen card for a shop, built from the intent extras "shop_name", "shop_logo" and
 * "shop_tag_list": the name, a blurred copy of the logo as the background, and a row of tags, each
 * with an icon and a remark. Pressing the exit view closes the screen.
 */
package com.ralberen.tiexincha.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.CustomTag;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 商家信息页面
 */
public class ShopInfoActivity extends Activity implements View.OnClickListener {

    private ImageView background;
    private TextView shopNameView;
    private LinearLayout tagLayout;

    /**
     * After the image loader puts the logo in the background view, this replaces it with the copy
     * returned by AppUtils.blur; if no bitmap was loaded, the view is left as it is.
     */
    SimpleImageLoadingListener imageLoadListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            if (bitmap != null) {
                Bitmap blurBitmap = AppUtils.blur(bitmap, 10);
                background.setImageBitmap(blurBitmap);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Exit is the only view wired to this listener, so any click finishes the screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag is added before the content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_shop_info);

        String shopName = getIntent().getStringExtra("shop_name");
        String shopIcon = getIntent().getStringExtra("shop_logo");
        ArrayList<CustomTag> shopTagList = getIntent().getParcelableArrayListExtra("shop_tag_list");

        background = (ImageView) findViewById(R.id.background);
        shopNameView = (TextView) findViewById(R.id.shop_name);
        tagLayout = (LinearLayout) findViewById(R.id.tag_layout);
        shopNameView.setText(shopName);

        // A null or empty logo path skips loading, so the layout's own background stays.
        if (!TextUtils.isEmpty(shopIcon)) {
            ImageLoader.getInstance().displayImage(shopIcon, background, imageLoadListener);
        }

        if (shopTagList != null) {
            addTagViews(shopTagList);
        }
        findViewById(R.id.exit).setOnClickListener(this);
    }

    /**
     * Inflates one row per tag in list order, passing false so tagLayout's layout params apply
     * without attaching the row early; addView then appends it.
     */
    private void addTagViews(List<CustomTag> customTags){
        for(CustomTag tag : customTags){
            LinearLayout tagView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_shop_info_item,
                    tagLayout,false);
            ImageView tagIcon = (ImageView) tagView.findViewById(R.id.tag_icon);
            TextView tagText = (TextView) tagView.findViewById(R.id.tag_text);
            tagText.setText(tag.userRemark);
            ImageLoader.getInstance().displayImage(tag.tagIconPath,tagIcon);
            tagLayout.addView(tagView);
        }
    }
}
