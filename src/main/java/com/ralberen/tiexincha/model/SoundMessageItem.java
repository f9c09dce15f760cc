/*
 * Chat voice message: wraps a TIMMessage whose first element is a TIMSoundElem, built either from
 * a received message or from a recorded file and its length in seconds. renderContent shows the
 * length as a text such as 5" and plays the file through ChatSoundManager when the bubble is
 * tapped, while the summary is a fixed string resource.
 */
package com.ralberen.tiexincha.model;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.TIMMessage;
import com.tencent.TIMSoundElem;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.TiexinchaApplication;
import com.ralberen.tiexincha.activity.adapter.ChatAdapter.ChatMessageViewHolder;
import com.ralberen.tiexincha.util.ChatSoundManager;

/**
 * 语音消息
 */
public class SoundMessageItem extends MessageItem {

    public SoundMessageItem(TIMMessage message) {
        this.message = message;
    }

    /**
     * @param duration 时长(秒)
     * @param path     录音文件路径
     */
    public SoundMessageItem(long duration, String path) {
        // A new message holding a single sound element, so renderContent finds it at index 0.
        message = new TIMMessage();
        TIMSoundElem elem = new TIMSoundElem();
        elem.setPath(path);
        elem.setDuration(duration);
        message.addElement(elem);
    }

    @Override
    public void renderContent(ChatMessageViewHolder viewHolder, Context context) {
        clearView(viewHolder);
        // Element 0 must be a TIMSoundElem or the cast throws; it is final so the click listener
        // can read its path later.
        final TIMSoundElem elem = (TIMSoundElem) message.getElement(0);
        TextView textView = new TextView(context);
        textView.setText(elem.getDuration() + "\"");
        RelativeLayout container = bindView(viewHolder);
        container.addView(textView);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatSoundManager.getInstance().play(elem.getPath());
            }
        });
        bindStatus(viewHolder);
    }

    @Override
    public SpannableStringBuilder getSummary() {
        return new SpannableStringBuilder(TiexinchaApplication.getAppContext().getString(R.string.chat_summary_voice));
    }

    @Override
    public void release() {
    }
}
