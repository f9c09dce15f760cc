/*
 * Sets the IM SDK log level and then initialises the SDK with automatic reporting turned off.
 */
package com.ralberen.tiexincha.imsdk;

import android.content.Context;
import android.util.Log;

import com.tencent.TIMLogLevel;
import com.tencent.TIMManager;

public class LogConfig {
	private static final String TAG = LogConfig.class.getSimpleName();
	private LogConfig() {
	}

	private static void initImSdk(Context ctx) {
		TIMManager.getInstance().init(ctx);
		TIMManager.getInstance().disableAutoReport();
		Log.d(TAG, "initIMsdk");
	}

	public static void setLevel(Context ctx, int log) {
		// The log argument is an ordinal into TIMLogLevel.values(), so a value outside that range
		// throws ArrayIndexOutOfBoundsException before init runs.
		TIMManager.getInstance().setLogLevel(TIMLogLevel.values()[log]);
		initImSdk(ctx);
	}
}
