/*
 * Sets up process-wide services once, when the app process starts. It keeps the application
 * context in a static field that getAppContext returns. It configures the Universal Image Loader
 * singleton, makes sure the cache directory from AppUtils exists, and initializes the Baidu map
 * SDK. The image loader is configured here so that later ImageLoader.getInstance().displayImage
 * calls in activities find it initialized.
 */
package com.ralberen.tiexincha;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.baidu.mapapi.SDKInitializer;
import com.ralberen.tiexincha.util.AppUtils;

import java.io.File;
import java.io.IOException;

public class TiexinchaApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so getAppContext returns null only if it is called before this onCreate
        // has run.
        appContext = getApplicationContext();
        initImageLoader(this);
        // 创建缓存目录
        String cacheDir = AppUtils.getCachePath();
        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs();
        }
        SDKInitializer.initialize(getApplicationContext());
    }

    private void initImageLoader(Context context) {
        // Defaults for every display call: a loading placeholder that is also used for empty URIs,
        // caching in memory and on disk, and RGB_565 decoding at 2 bytes per pixel instead of 4.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.image_loading)
                .showImageOnLoading(R.drawable.image_loading)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        String cacheDir = AppUtils.getStorageDir() + "/images";
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.defaultDisplayImageOptions(defaultOptions);
        config.threadPriority(3);
        // Keeps only one decoded size per image URI in the memory cache.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        config.diskCacheSize(50 * 1024 * 1024);
        // LIFO makes the most recently requested images load first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        // If the size-limited LRU cache cannot be opened, the same directory is used as an
        // unlimited disk cache, so images are still cached but without the 50 MB cap.
        try {
            config.diskCache(new LruDiskCache(new File(cacheDir),
                    new Md5FileNameGenerator(), 50 * 1024 * 1024));
        } catch (IOException e) {
            config.diskCache(new UnlimitedDiskCache(new File(cacheDir)));
        }
        ImageLoader.getInstance().init(config.build());
    }


    public static Context getAppContext() {
        return appContext;
    }
}
