/*
 * Static helpers shared by the screens: toasts and dialogs, the logged-in user's ids read from the
 * saved UserInfo, formatting of distances, prices, money and dates, storage paths, launching the
 * image picker and the dialer, a box blur for bitmaps and a network check. Each method stands
 * alone and the class keeps no state.
 */
package com.ralberen.tiexincha.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.TiexinchaApplication;
import com.ralberen.tiexincha.model.UserInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class AppUtils {

    public interface OnConfirmListener {
        void onConfirm(int index);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static ProgressDialog showProgressDialog(Context context, int resId) {
        // Indeterminate and cancelable; resId 0 shows no message text.
        return ProgressDialog.show(context, null, resId == 0 ? null : context.getString(resId), true, true);
    }

    public static ProgressDialog showProgressDialog(Context context) {
        return showProgressDialog(context, 0);
    }

    public static void dismissDialog(Dialog dialog) {
        // Does nothing for null or a dialog that is not showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // lists the items; a tap calls onConfirm(index)
    public static Dialog showConfirmDialog(Activity activity, final OnConfirmListener listener, String[] items) {
        return new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm(which);
            }
        }).show();
    }

    // asks whether to leave the edit screen; yes finishes it
    public static void handleBackPressed(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.cancel_edit_dialog);
        dialog.setContentView(R.layout.cancel_edit_dialog_layout);
        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.cancel_edit_tip);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });
        dialog.show();
    }

    public static boolean isLoggedIn(Context context) {
        // Logged in means a saved user parses; each of these calls reads and parses the
        // preferences again.
        return UserInfo.getCurrent(context) != null;
    }

    public static int getUserId(Context context) {
        UserInfo user = UserInfo.getCurrent(context);
        // 0 when nobody is logged in.
        return user == null ? 0 : user.userId;
    }

    // the IM identifier is the userId (see LoginActivity.loginIm)
    public static String getImUserId(Context context) {
        UserInfo user = UserInfo.getCurrent(context);
        return user == null ? null : String.valueOf(user.userId);
    }

    // metres; a negative distance is unknown
    public static String formatDistance(Context context, int metres) {
        if (metres < 0) {
            return context.getString(R.string.unKnow);
        }
        if (metres < 1000) {
            return context.getString(R.string.distance_m, metres);
        }
        // e.g. 2500 is passed as 2.5 to distance_km, while 850 stays whole for distance_m.
        return context.getString(R.string.distance_km, metres / 1000.0);
    }

    public static String formatPrice(double price) {
        // At most two decimals and no trailing zeros: 12.50 gives "12.5" and 3.0 gives "3".
        return new DecimalFormat("0.##").format(price);
    }

    // fen to yuan
    public static String formatMoney(int fen) {
        // Locale.US keeps the dot: 1234 gives "12.34" and 5 gives "0.05".
        return String.format(Locale.US, "%.2f", fen / 100.0);
    }

    // time in milliseconds
    public static String formatDate(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String normalizeText(String text) {
        // Each run of whitespace, line breaks included, becomes one space before trimming, so two
        // words split by spaces and a newline end up one space apart.
        return text == null ? null : text.replaceAll("\\s+", " ").trim();
    }

    public static boolean isValidPrice(String price) {
        // Digits with an optional dot and one or two decimals: "12", "12.5" and "12.50" pass,
        // ".5", "12." and "12.345" fail; null throws.
        return price.matches("\\d+(\\.\\d{1,2})?");
    }

    public static String getStorageDir() {
        // A tiexincha folder inside the app's external files directory; the cache and server
        // config paths build on it.
        return new File(TiexinchaApplication.getAppContext().getExternalFilesDir(null), "tiexincha").getPath();
    }

    // ends with "/": RequestCache appends file names directly
    public static String getCachePath() {
        return getStorageDir() + "/cache/";
    }

    public static String getServerConfigDir() {
        return getStorageDir() + "/server";
    }

    public static boolean isLocalPath(String path) {
        // Only absolute paths count as local; urls and relative paths do not.
        return path != null && path.startsWith("/");
    }

    // a local file path becomes a file:// uri; urls are kept
    public static String toImageUri(String path) {
        return isLocalPath(path) ? "file://" + path : path;
    }

    public static void selectImage(Activity activity, int requestCode) {
        // Mode 0 with a limit of 1 for a single image; selectImages uses mode 1 with the given
        // limit and preselected paths.
        pickImages(activity, null, requestCode, 0, 1, null);
    }

    public static void selectImage(Activity activity, Fragment fragment, int requestCode) {
        pickImages(activity, fragment, requestCode, 0, 1, null);
    }

    public static void selectImages(Activity activity, int requestCode, int max, ArrayList<String> selected) {
        pickImages(activity, null, requestCode, 1, max, selected);
    }

    public static void selectImages(Activity activity, Fragment fragment, int requestCode, int max,
                                    ArrayList<String> selected) {
        pickImages(activity, fragment, requestCode, 1, max, selected);
    }

    // the picker returns the chosen paths in "select_result"
    private static void pickImages(Activity activity, Fragment fragment, int requestCode, int mode, int max,
                                   ArrayList<String> selected) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        intent.putExtra("select_count_mode", mode);
        intent.putExtra("max_select_count", max);
        intent.putStringArrayListExtra("default_list", selected);
        // With a fragment the result goes to the fragment's onActivityResult, otherwise to the
        // activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void callPhone(Context context, String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    // box blur of the given radius, horizontal then vertical
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] turned = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass blurs rows into turned, transposed; the second blurs turned's rows, the
        // original columns, and transposes back, so pixels ends in the original layout.
        blurRows(pixels, turned, width, height, radius);
        blurRows(turned, pixels, height, width, radius);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // averages each row over 2*radius+1 pixels and writes it transposed
    private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
        int count = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int[] sum = new int[4];
            // Starting window for x = 0, with indices below 0 clamped to the first pixel: for
            // radius 1 it holds in[0], in[0], in[1].
            for (int i = -radius; i <= radius; i++) {
                add(sum, in[row + Math.min(Math.max(i, 0), width - 1)], 1);
            }
            for (int x = 0; x < width; x++) {
                // Each channel is the window sum divided by count, rounded down; writing to
                // out[x*height+y] turns the row into a column.
                out[x * height + y] = (sum[0] / count) << 24 | (sum[1] / count) << 16
                        | (sum[2] / count) << 8 | sum[3] / count;
                // Slides the window one pixel by adding the next right pixel, clamped to the last,
                // and dropping the leftmost; for radius 1 after x = 0 it becomes in[0], in[1],
                // in[2].
                add(sum, in[row + Math.min(x + radius + 1, width - 1)], 1);
                add(sum, in[row + Math.max(x - radius, 0)], -1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        // Unsigned shift for alpha, so a value above 127 does not turn negative.
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * ((color >> 16) & 0xff);
        sum[2] += sign * ((color >> 8) & 0xff);
        sum[3] += sign * (color & 0xff);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return info != null && info.isConnected();
    }
}
