/*
 * Stacks two centred text views built in code, a title above a status line, and lets the chat
 * screen set each text on its own.
 */
package com.ralberen.tiexincha.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 聊天界面标题：标题和状态(如"对方正在输入")
 */
public class TemplateTitle extends LinearLayout {
    private TextView titleText;
    private TextView statueText;

    public TemplateTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        titleText = new TextView(context);
        statueText = new TextView(context);
        // The order of addView puts the title above the status in the vertical layout.
        addView(titleText);
        addView(statueText);
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setStatueText(String text) {
        statueText.setText(text);
    }
}
