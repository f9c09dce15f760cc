/*
 * Turns a chat timestamp in seconds into a label whose detail depends on how far it lies from now,
 * in the device's time zone.
 */
package com.ralberen.tiexincha.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeFormatter {

    // chat time from a TIM timestamp in seconds; 0 (no message) gives ""
    public static String format(long timestamp) {
        if (timestamp == 0) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        // Calendar works in milliseconds, so 1500000000 seconds becomes 1500000000000.
        time.setTimeInMillis(timestamp * 1000);
        String pattern;
        if (time.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (time.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time.getTime());
    }
}
