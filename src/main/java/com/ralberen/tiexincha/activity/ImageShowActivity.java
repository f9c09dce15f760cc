package com.ralberen.tiexincha.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;

import java.util.ArrayList;

public class ImageShowActivity extends Activity {
    private ArrayList<String> imageUrls;
    private ViewPager pager;
    private TextView indicator;
    private int startIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_show);
        startIndex = getIntent().getIntExtra("image_index", 0);
        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        if (imageUrls == null) {
            imageUrls = new ArrayList<>();
        }
        pager = (ViewPager) findViewById(R.id.pager);
        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        indicator = (TextView) findViewById(R.id.indicator);
        CharSequence text = startIndex + 1 + "/" + pager.getAdapter().b();
        indicator.setText(text);
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setCurrentItem(startIndex);
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void a(int position) {
            CharSequence text = position + 1 + "/" + pager.getAdapter().b();
            indicator.setText(text);
        }

        @Override
        public void b(int state) {

        }
    };

    private class ImagePagerAdapter extends PagerAdapter {
        private Context context;

        ImagePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int b() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = LayoutInflater.from(context).inflate(R.layout.image_show_item, view,
                    false);
            view.addView(imageLayout);
            new ImageHolder(imageLayout, imageUrls.get(position));
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void a(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    // Shows the small picture first and swaps in the large one once it has loaded
    private class ImageHolder {
        private View loadingView;
        private ImageView picView;
        private ImageView largePicView;
        d.a.a.a.d_2 photoAttacher;

        ImageHolder(View v, String url) {
            loadingView = v.findViewById(R.id.loading);
            picView = (ImageView) v.findViewById(R.id.pic);
            largePicView = (ImageView) v.findViewById(R.id.large_pic);

            photoAttacher = new d.a.a.a.d_2(largePicView);
            photoAttacher.a(photoTapListener);

            com.b.a.b.d_2.a().a(url, picView);
            String largeUrl = AppUtils.toLargeImageUrl(url);
            com.b.a.b.d_2.a().a(largeUrl, largePicView, new com.b.a.b.f.c_2() {
                @Override
                public void a(String imageUri, View view, Bitmap loadedImage) {
                    if (largePicView != null) {
                        largePicView.setVisibility(View.VISIBLE);
                        photoAttacher.j();
                    }
                    if (picView != null) {
                        picView.setVisibility(View.GONE);
                    }
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private d.a.a.a.d_2.d_3 photoTapListener = new d.a.a.a.d_2.d_3() {
        @Override
        public void a() {
            finish();
        }

        @Override
        public void a(View view, float x, float y) {
            finish();
        }
    };
}
