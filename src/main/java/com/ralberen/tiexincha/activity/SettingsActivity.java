/*
 * Settings screen that shows and clears the app's cache folder, checks the server for a newer
 * version and downloads it, logs out, opens password change and cancels the user's shop after a
 * confirmation. The cache work runs in AsyncTasks, so the file scan happens off the UI thread and
 * the size label is updated on it. Update and cancel-shop requests go through ApiClient, and their
 * answers come back as ServerResult events to onEvent, which is registered only while the screen
 * is resumed. The result code then picks between the update dialog and the shop update, and each
 * branch dismisses the progress shown when its request was sent.
 */
package com.ralberen.tiexincha.activity;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.tencent.TIMCallBack;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.imsdk.IMManager;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.CancelShopRequest;
import com.ralberen.tiexincha.request.CheckApkPackageRequest;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.json.JSONObject;

public class SettingsActivity extends ToolbarActivity implements View.OnClickListener {
    private TextView cacheSizeView;
    /**
     * Kept so onDismiss can cancel an update check that is still running.
     */
    private RequestHandle versionRequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initToolbar();
        setBackVisible(true);
        setTitleRes(R.string.settings);

        findViewById(R.id.cancel_shop).setOnClickListener(this);
        findViewById(R.id.reset_pass_word).setOnClickListener(this);
        findViewById(R.id.check_update).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
        findViewById(R.id.clean_cache).setOnClickListener(this);
        cacheSizeView = (TextView) findViewById(R.id.cache_size);
        new CacheSizeTask().execute();
    }

    /**
     * Raw AsyncTask: doInBackground works out the size on a worker thread and onPostExecute casts
     * the result to String on the UI thread.
     */
    private class CacheSizeTask extends AsyncTask {

        protected String computeCacheSize(Object[] objects) {
            String basePath = AppUtils.getCachePath();
            File baseFolder = new File(basePath);
            long size = getFolderSize(baseFolder);
            // A missing or empty cache folder yields 0 bytes, formatted in the platform's size
            // style.
            String sizeText = Formatter.formatFileSize(SettingsActivity.this, size);
            return sizeText;
        }

        protected void showCacheSize(String sizeText) {
            cacheSizeView.setText(sizeText);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return computeCacheSize(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            String sizeText = (String) o;
            showCacheSize(sizeText);
        }
    }

    /**
     * onPreExecute shows progress on the UI thread before the deletion runs in the background; the
     * Boolean result comes back through onPostExecute.
     */
    private class ClearCacheTask extends AsyncTask {
        protected Boolean clearCache(Object[] objects) {
            String basePath = AppUtils.getCachePath();
            File baseFolder = new File(basePath);
            return deleteFolder(baseFolder);
        }

        protected void onCacheCleared(Boolean success) {
            dismissProgress();
            // On success the label shows zero without a rescan; on failure a new CacheSizeTask
            // shows what is left.
            if (success) {
                String sizeText = Formatter.formatFileSize(SettingsActivity.this, 0);
                cacheSizeView.setText(sizeText);
            } else {
                new CacheSizeTask().execute();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return clearCache(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            onCacheCleared(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(0);
        }
    }

    /**
     * Adds up file lengths recursively. For example, a folder with a 100-byte file and a
     * sub-folder holding a 50-byte file gives 150. listFiles returns null for a missing path or a
     * plain file, which counts as 0.
     */
    private long getFolderSize(File fileOrFolder) {
        long size = 0;
        File[] subFiles = fileOrFolder.listFiles();
        if (subFiles == null) {
            return size;
        }
        for (File f : subFiles) {
            if (f.isFile()) {
                size += f.length();
            } else {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    /**
     * Deletes files and recurses into sub-folders, but removes no folder itself. It returns false
     * when the listing fails or at the first file that cannot be deleted, leaving the files after
     * it in place. An empty folder returns true.
     */
    private boolean deleteFolder(File fileOrFolder) {
        boolean success = false;
        File[] subFiles = fileOrFolder.listFiles();
        if (subFiles == null) {
            return success;
        }
        for (File f : subFiles) {
            if (f.isFile()) {
                if (!f.delete()) {
                    return success;
                }
            } else {
                // the result for sub-folders is not checked
                deleteFolder(f);
            }
        }
        return true;
    }
    private void showCancelShopDialog() {
        // Not cancelable, so only the two buttons close it; confirm closes it and sends the
        // cancel-shop request.
        final Dialog dialog = new Dialog(this, R.style.cancel_edit_dialog);
        dialog.setContentView(R.layout.confirm_pay_dialog_layout);
        dialog.setCancelable(false);
        TextView textView = (TextView) dialog.findViewById(R.id.text1);
        textView.setText(R.string.cancel_shop);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelShop();
            }
        });
        dialog.show();
    }
    private RequestHandle cancelShopRequest;
    private void cancelShop() {
        // Uses the current user's id; the answer is handled in onEvent under "cancelShop".
        showProgress(0);
        UserInfo userInfo = UserInfo.getCurrent(this);
        CancelShopRequest request = new CancelShopRequest(userInfo.userId);
        cancelShopRequest = ApiClient.getInstance(this).send(request);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.check_update:
                checkUpdate();
                break;
            case R.id.clean_cache:
                new ClearCacheTask().execute();
                break;
            case R.id.logout: {
                // Clears the stored user, starts the IM logout, which does not wait for its
                // callback, and closes the screen.
                UserInfo.clear(this);
                logoutIm();
                finish();
                break;
            }
            case R.id.reset_pass_word: {
                Intent intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("is_change_password", true);
                startActivity(intent);
                break;
            }
            case R.id.cancel_shop: {
                showCancelShopDialog();
                break;
            }
        }
    }

    private void logoutIm() {
        Log.d("ddd", "logoutIM:" + AppUtils.getImUserId(this));
        // The result of the IM logout is only logged.
        IMManager.logout(new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.d("ddd", "onError:" + i + " " + s);
            }

            @Override
            public void onSuccess() {
                Log.d("ddd", "onSuccess");
            }
        });
    }

    public void checkUpdate() {
        try {
            showProgress(0);
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            UserInfo userInfo = UserInfo.getCurrent(this);
            // The installed versionCode is sent with the user's phone, or an empty string when no
            // user is stored.
            String phoneNo = "";
            if (userInfo != null) {
                phoneNo = userInfo.phone;
            }
            CheckApkPackageRequest request = new CheckApkPackageRequest(packageInfo.versionCode, phoneNo);
            versionRequest = ApiClient.getInstance(this).send(request);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private class ApkInfo {
        public int versionCode;
        public String versionName;
        public String path;
        public ApkInfo(JSONObject json) {
            // Fields read from the data of a successful "checkApkPackage" response.
            versionCode = JsonUtils.getInt(json, "versionCode");
            versionName = JsonUtils.getString(json, "versionName");
            path = JsonUtils.getString(json, "path");
        }
    }

    public void onEvent(Object res) {
        if (res instanceof ServerResult) {
            ServerResult result = (ServerResult) res;
            // A successful update check opens the download dialog, and a failure shows the
            // server's message.
            if ("checkApkPackage".equals(result.code)) {
                if (result.status == 0) {
                    ApkInfo apkInfo = new ApkInfo(result.data);
                    showUpdateDialog(apkInfo);
                } else {
                    AppUtils.showToast(this, result.message);
                }
                dismissProgress();
            } else if ("cancelShop".equals(result.code)) {
                // The message is always shown. On success the shop id and name are cleared and the
                // user is saved again.
                AppUtils.showToast(this, result.message);
                if (result.status == 0) {
                    UserInfo userInfo = UserInfo.getCurrent(this);
                    userInfo.shopId = "";
                    userInfo.shopName = "";
                    userInfo.save(this);
                }
                dismissProgress();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (versionRequest != null && !versionRequest.isFinished()) {
            versionRequest.cancel(true);
        }
        ApiClient.cancelHandle(cancelShopRequest);
    }

    private void showUpdateDialog(final ApkInfo apkInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancel only closes the dialog. OK queues apkInfo.path in DownloadManager, saved under
        // the public Downloads folder as the app name, version name and ".apk". The download is
        // allowed on mobile and Wi-Fi, and its notification stays after it completes.
        String msg = getString(R.string.msg_new_version, apkInfo.versionName);
        builder.setTitle(R.string.new_version);
        builder.setMessage(msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(apkInfo.path);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                String title = getString(R.string.app_name) + apkInfo.versionName + ".apk";
                request.setTitle(title);
                request.setMimeType("application/vnd.android.package-archive");
                request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, title);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);
            }
        });
        builder.show();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Results that arrive while paused are not delivered to this screen.
        EventBus.getDefault().unregister(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
}
