/*
 * Full-screen swipeable viewer for a list of image URLs passed in the intent, opening at
 * "image_index". A text indicator shows "current/total". Each page first shows the image from the
 * raw URL, then swaps in the version loaded through AppUtils.toImageUri once it arrives. Tapping
 * on or outside the large image closes the viewer.
 */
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import uk.co.senab.photoview.PhotoViewAttacher;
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
        // Defaults to the first image. The value is not checked against the list size.
        startIndex = getIntent().getIntExtra("image_index", 0);
        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        // A missing list gives an empty pager, and the indicator then reads "1/0".
        if (imageUrls == null) {
            imageUrls = new ArrayList<>();
        }
        pager = (ViewPager) findViewById(R.id.pager);
        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        indicator = (TextView) findViewById(R.id.indicator);
        // The int addition runs before the string is joined. For example, startIndex 2 with 5
        // images gives "3/5", not "21/5".
        CharSequence text = startIndex + 1 + "/" + pager.getAdapter().getCount();
        indicator.setText(text);
        pager.setOnPageChangeListener(pageChangeListener);
        // For startIndex 0 the pager does not change page, so no selection callback fires. That is
        // why the indicator text was set by hand above.
        pager.setCurrentItem(startIndex);
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Same format as the first indicator: position 0 of 4 shows "1/4".
            CharSequence text = position + 1 + "/" + pager.getAdapter().getCount();
            indicator.setText(text);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private class ImagePagerAdapter extends PagerAdapter {
        private Context context;

        ImagePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated without attaching and then added by hand, so the page view itself is
            // returned as the key object that isViewFromObject compares by identity.
            View imageLayout = LayoutInflater.from(context).inflate(R.layout.image_show_item, view,
                    false);
            view.addView(imageLayout);
            // The holder wires up the page's views and starts both loads. The adapter keeps no
            // reference to it.
            new ImageHolder(imageLayout, imageUrls.get(position));
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view that instantiateItem returned for this page.
            container.removeView((View) object);
        }
    }

    // Shows the small picture first and swaps in the large one once it has loaded
    private class ImageHolder {
        private View loadingView;
        private ImageView picView;
        private ImageView largePicView;
        PhotoViewAttacher photoAttacher;

        ImageHolder(View v, String url) {
            loadingView = v.findViewById(R.id.loading);
            picView = (ImageView) v.findViewById(R.id.pic);
            largePicView = (ImageView) v.findViewById(R.id.large_pic);

            // Zoom and tap handling sit only on the large view, so a tap closes the viewer through
            // photoTapListener.
            photoAttacher = new PhotoViewAttacher(largePicView);
            photoAttacher.setOnPhotoTapListener(photoTapListener);

            // The small image loads from the URL as given, while the large one goes through
            // toImageUri.
            ImageLoader.getInstance().displayImage(url, picView);
            String largeUrl = AppUtils.toImageUri(url);
            ImageLoader.getInstance().displayImage(largeUrl, largePicView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Only a successful large load changes anything. If it fails, the small image
                    // and the loading view stay on screen.
                    if (largePicView != null) {
                        largePicView.setVisibility(View.VISIBLE);
                        photoAttacher.update();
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

    /**
     * Any tap, whether on the photo or beside it, closes the viewer.
     */
    private PhotoViewAttacher.OnPhotoTapListener photoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {
        @Override
        public void onOutsidePhotoTap() {
            finish();
        }

        @Override
        public void onPhotoTap(View view, float x, float y) {
            finish();
        }
    };
}
