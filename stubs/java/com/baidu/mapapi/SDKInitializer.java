// Stand-in for Baidu's map SDK initializer: the stand-in map needs nothing loaded.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
