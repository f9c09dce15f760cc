/*
 * Disables itself for 60 seconds once startCountDown is called. A CountDownTimer relabels it every
 * second from the count_down_seconds string, and the label captured at the start is put back when
 * the time is up.
 */
package com.ralberen.tiexincha.activity;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralberen.tiexincha.R;

/** The "get verification code" button: after a request it stays disabled for a minute, showing the seconds left. */
public class CountDownButton extends Button {
    private static final long COUNT_DOWN_MILLIS = 60000;

    public CountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCountDown() {
        // Captured before the first tick replaces it, so onFinish can restore it.
        final CharSequence text = getText();
        setEnabled(false);
        new CountDownTimer(COUNT_DOWN_MILLIS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up: 59,400 ms left gives (59400 + 999) / 1000 = 60, and 1 ms left gives
                // 1, so the label never reads 0.
                setText(getContext().getString(R.string.count_down_seconds, (millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                setText(text);
                setEnabled(true);
            }
        }.start();
    }
}
