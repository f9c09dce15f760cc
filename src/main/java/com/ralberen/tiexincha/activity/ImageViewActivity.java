/*
 * Shows one image file full-screen and closes when the root layout is tapped. The path is resolved
 * with FileUtil.getFilePath from the "filename" extra. The image is decoded at a reduced size and
 * turned upright from its EXIF orientation tag. If decoding fails, the view keeps its layout
 * default; an unreadable file also shows a toast.
 */
package com.ralberen.tiexincha.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.util.FileUtil;

import java.io.IOException;

public class ImageViewActivity extends Activity {
    /**
     * Decodes in two passes: first the bounds only, to pick a power-of-two sample size, then the
     * real pixels. It returns null when the file cannot be decoded or its EXIF data cannot be
     * read.
     */
    private Bitmap decodeSampledBitmap(String mediaPath) {
        int inSampleSize = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In this pass only the size is filled into options, and the returned bitmap is null.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(mediaPath, options);

        // Target half of the screen along the longer side
        int width = options.outWidth;
        int height = options.outHeight;
        int inHeight, inWidth;
        if (width > height) {
            inWidth = getWindowManager().getDefaultDisplay().getWidth() / 2;
            // For example, a 4000x3000 image on a 1080-pixel-wide screen targets 540x405.
            inHeight = height * inWidth / width;
        } else {
            inHeight = getWindowManager().getDefaultDisplay().getHeight() / 2;
            inWidth = width * inHeight / height;
        }
        if (height > inHeight || width > inWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Doubles the sample size while both halved sides still exceed the target. For
            // 4000x3000 against 540x405, it goes 2000 and 1500 at size 1, then 1000 and 750 at
            // size 2, then stops at size 4 because 375 is not over 405. The result is decoded at
            // 1000x750.
            while ((halfHeight / inSampleSize) > inHeight && (halfWidth / inSampleSize) > inWidth) {
                inSampleSize *= 2;
            }
        }

        try {
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;

            Matrix matrix = new Matrix();
            bitmap = BitmapFactory.decodeFile(mediaPath, options);
            // A failed decode shows a toast and returns null; no rotation is attempted.
            if (bitmap == null) {
                Toast.makeText(this, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                return null;
            } else {
                ExifInterface exifInterface = new ExifInterface(mediaPath);
                // A missing tag counts as normal. Values other than the three rotations leave the
                // matrix as the identity.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270f);
                        break;
                    default:
                        break;
                }
                // Builds a rotated copy of the whole bitmap, with filtering to smooth the
                // resampling.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            // An EXIF read failure returns null without a toast.
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_view);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String fileName = getIntent().getStringExtra("filename");
        ImageView imageview = (ImageView) findViewById(R.id.image);
        String path = FileUtil.getFilePath(fileName);
        Bitmap bitmap = decodeSampledBitmap(path);

        // On null the image view keeps whatever its layout set.
        if (bitmap != null) {
            imageview.setImageBitmap(bitmap);
        }
    }
}
