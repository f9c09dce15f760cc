/*
 * Wraps a TIMMessage whose first element is a custom element carrying a TypingState's name as
 * bytes. One constructor reads the state from a received message; the other builds a message from
 * a state for sending.
 */
package com.ralberen.tiexincha.model;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.tencent.TIMCustomElem;
import com.tencent.TIMMessage;
import com.ralberen.tiexincha.activity.adapter.ChatAdapter.ChatMessageViewHolder;

/**
 * 自定义消息：目前只有"正在输入"状态，不在聊天列表中显示
 */
public class CustomMessage extends MessageItem {

    public enum TypingState {
        TYPING, INVALID
    }

    /**
     * Stays INVALID when the received bytes match no state name.
     */
    private TypingState state = TypingState.INVALID;

    public CustomMessage(TIMMessage message) {
        this.message = message;
        String data = new String(((TIMCustomElem) message.getElement(0)).getData());
        for (TypingState s : TypingState.values()) {
            if (s.name().equals(data)) {
                state = s;
            }
        }
    }

    public CustomMessage(TypingState state) {
        this.state = state;
        message = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        // Encoded with the default charset, as the reading constructor decodes it; enum names are
        // plain ASCII either way.
        elem.setData(state.name().getBytes());
        message.addElement(elem);
    }

    public TypingState getState() {
        return state;
    }

    @Override
    public void renderContent(ChatMessageViewHolder viewHolder, Context context) {
    }

    @Override
    public SpannableStringBuilder getSummary() {
        return new SpannableStringBuilder();
    }

    @Override
    public void release() {
    }
}
