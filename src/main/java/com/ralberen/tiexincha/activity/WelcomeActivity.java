/*
 * Splash screen that obtains runtime permissions, sets up logging and the IM session helper, then
 * opens MainActivity. On Android 6.0 and later, any of four missing permissions are requested with
 * code 18 and startup waits for the answer. Otherwise setup runs at once and MainActivity follows
 * after one second. When every requested permission is granted, the same setup runs and
 * MainActivity opens immediately, while any denial shows a dialog whose OK closes the screen.
 */
package com.ralberen.tiexincha.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.umeng.analytics.MobclickAgent;
import com.tencent.TIMLogLevel;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.imsdk.LogConfig;
import com.ralberen.tiexincha.imlisten.ImSessionHelper;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends ToolbarActivity {

	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (1 == msg.what) {
				// 跳转 到 主页面
				Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}

		};
	};

	private boolean checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissions = new ArrayList<String>();
			// count always equals permissions.size(). A non-zero count means a request was sent
			// and the caller must not continue.
			int count = 0;
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				count++;
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				count++;
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
				count++;
			}
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.RECORD_AUDIO);
				count++;
			}
			if (count != 0) {
				String[] permissionArray = new String[permissions.size()];
				requestPermissions(permissions.toArray(permissionArray), 18);
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (18 == requestCode) {
			int i = 0;
			boolean granted = true;
			// i walks grantResults in step with permissions, and the loop stops at the first
			// denial. Empty arrays leave granted true.
			for (String p : permissions) {
				if (grantResults[i++]
						!= PackageManager.PERMISSION_GRANTED) {
					showPermissionDenied();
					granted = false;
					break;
				}
			}
			if (granted) {
				MobclickAgent.setDebugMode(true);
				MobclickAgent.setCatchUncaughtExceptions(true);
				initApp();
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
		}
	}

	private void showPermissionDenied() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.permission_title);
		builder.setMessage(R.string.permission_msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closes only this activity, so startup does not go on to MainActivity.
				finish();
			}
		});
		builder.show();
	}

	private void initApp() {
		cancelNotifications();
		// 获取日志等级
		int logLvl = getSharedPreferences("data", Context.MODE_PRIVATE).getInt("loglvl", TIMLogLevel.DEBUG.ordinal());
		LogConfig.setLevel(getApplicationContext(),logLvl);
		ImSessionHelper.init();
	}

	private void cancelNotifications() {
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancel notifications
		manager.cancelAll();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// on Android 6.0+ missing permissions are requested first; startup then continues in onRequestPermissionsResult
		if (checkPermissions()) {
			MobclickAgent.setDebugMode(true);
			MobclickAgent.setCatchUncaughtExceptions(true);
			// 初始化
			initApp();
			// The handler matches message 1; onDestroy removes it if the screen closes first.
			handler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Without this, a message still queued would start MainActivity after the splash had
		// already gone.
		handler.removeMessages(1);
		super.onDestroy();
	}
}
