/*
 * Supplies the page views for a ConvenientBanner carousel whose items are image URL strings.
 * createView builds one center-cropped ImageView and keeps it in a field, and UpdateUI then loads
 * a URL into that same view, so UpdateUI depends on createView having run first.
 */
package com.ralberen.tiexincha.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralberen.tiexincha.R;

public class BannerImageHolder implements Holder<String> {
    private ImageView imageView;

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }
    @Override
    public void UpdateUI(Context context, int position, String data) {
        // Shows the loading drawable first, so a recycled page doesn't keep the previous image
        // while Universal-Image-Loader fetches the new one.
        imageView.setImageResource(R.drawable.image_loading);
        //这里添加轮播Item的处理方案，处理方式采用Universal-Image-Loader处理图片之后返回
        ImageLoader.getInstance().displayImage(data, imageView);
    }
}
