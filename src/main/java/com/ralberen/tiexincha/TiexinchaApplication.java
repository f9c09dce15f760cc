package com.ralberen.tiexincha;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.b.a.a.a.a.b_2;
import com.b.a.b.DisplayImageOptions;
import com.b.a.b.ImageLoader;
import com.b.a.b.ImageLoaderConfiguration;
import com.b.a.b.a.QueueProcessingType;
import com.baidu.mapapi.SDKInitializer;
import com.ralberen.tiexincha.util.AppUtils;

import java.io.File;

public class TiexinchaApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        initImageLoader(this);
        // 创建缓存目录
        String cacheDir = AppUtils.getCacheDir();
        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs();
        }
        SDKInitializer.initialize(getApplicationContext());
    }

    private void initImageLoader(Context context) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .b(R.drawable.image_loading)
                .a(R.drawable.image_loading)
                .a(true).b(true)
                .a(Bitmap.Config.RGB_565)
                .a();
        String cacheDir = AppUtils.getStorageDir() + "/images";
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.a(defaultOptions);
        config.a(3);
        config.a();
        config.a(new com.b.a.a.a.b.c_2());
        config.b(50 * 1024 * 1024);
        config.a(QueueProcessingType.LIFO);
        config.a(new b_2(new File(cacheDir)));
        ImageLoader.a().a(config.b());
    }


    public static Context getAppContext() {
        return appContext;
    }
}
