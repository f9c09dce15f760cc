/*
 * Switches one TextView between two string resources, and clears it, as a recording changes state;
 * hide() empties the text rather than changing visibility.
 */
package com.ralberen.tiexincha.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralberen.tiexincha.R;

/**
 * 录音时的提示
 */
public class VoiceSendingView extends TextView {

    public VoiceSendingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 正在录音
     */
    public void start() {
        setText(R.string.chat_up_finger_cancel);
    }

    /**
     * 松开将取消
     */
    public void show() {
        setText(R.string.chat_release_cancel_send);
    }

    public void hide() {
        setText("");
    }
}
