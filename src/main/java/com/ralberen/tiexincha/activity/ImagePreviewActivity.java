/*
 * Shows a local image file for checking, with pinch-zoom, and lists its size on the "original"
 * checkbox. The path comes from the "path" extra. The toolbar's send button returns that path and
 * the checkbox state as "isOri" with RESULT_OK, then closes.
 */
package com.ralberen.tiexincha.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.AppUtils;

import java.io.File;

public class ImagePreviewActivity extends ToolbarActivity {
    private CheckBox oriCheckBox;
    private ImageView imageView;
    private String path;

    /**
     * Uses whole units with integer division. For example, 500 gives "500B", 1536 gives "1K" and
     * 3145728 gives "3M".
     */
    private String formatSize(long size) {
        StringBuilder sb = new StringBuilder();
        if (size < 1024)
            sb.append(size).append("B");
        else if (size < 1024 * 1024)
            sb.append(size / 1024).append("K");
        else
            sb.append(size / 1024 / 1024).append("M");
        return sb.toString();
    }

    private void loadImage() {
        // An empty path leaves the image blank and the checkbox label unchanged.
        if (!path.equals("")) {
            File file = new File(path);
            // A missing or zero-length file is skipped entirely, so no size is shown and no zoom
            // is attached.
            if (file.exists() && file.length() > 0) {
                oriCheckBox.setText(getString(R.string.chat_image_preview_ori) + "(" + formatSize(file.length()) + ")");
                // The attacher is made before loading starts. It is refreshed once the bitmap is
                // in place so its zoom matches the new drawable.
                final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
                ImageLoader.getInstance().displayImage(AppUtils.toImageUri(path), imageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (imageView != null)
                            attacher.update();
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        path = getIntent().getStringExtra("path");
        oriCheckBox = (CheckBox) findViewById(R.id.isOri);
        imageView = (ImageView) findViewById(R.id.image);

        initToolbar();
        setTitleRes(R.string.chat_image_preview_title);
        setBackVisible(true);
        setRightText(0, R.string.send);
        setRightTextColor(R.color.colorPrimary);
        // Send returns the path even if the image could not be shown.
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("path", path);
                intent.putExtra("isOri", oriCheckBox.isChecked());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        loadImage();
    }
}
