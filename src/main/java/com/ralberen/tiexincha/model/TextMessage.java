package com.ralberen.tiexincha.model;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageDraft;
import com.tencent.TIMTextElem;
import com.ralberen.tiexincha.TiexinchaApplication;
import com.ralberen.tiexincha.activity.adapter.ChatAdapter.ChatMessageViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本消息
 */
public class TextMessage extends MessageItem {

    public TextMessage(TIMMessage message) {
        this.message = message;
    }

    public TextMessage(Editable s) {
        message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(s.toString());
        message.addElement(elem);
    }

    public TextMessage(TIMMessageDraft draft) {
        message = new TIMMessage();
        for (TIMElem elem : draft.getElems()) {
            message.addElement(elem);
        }
    }

    /**
     * 由消息元素生成显示内容
     */
    public static CharSequence buildContent(List<TIMElem> elems, Context context) {
        SpannableStringBuilder content = new SpannableStringBuilder();
        for (TIMElem elem : elems) {
            if (elem.getType() == TIMElemType.Text) {
                content.append(((TIMTextElem) elem).getText());
            }
        }
        return content;
    }

    private List<TIMElem> getElems() {
        List<TIMElem> elems = new ArrayList<>();
        for (int i = 0; i < message.getElementCount(); i++) {
            elems.add(message.getElement(i));
        }
        return elems;
    }

    @Override
    public void renderContent(ChatMessageViewHolder viewHolder, Context context) {
        clearView(viewHolder);
        TextView textView = new TextView(context);
        textView.setText(buildContent(getElems(), context));
        bindView(viewHolder).addView(textView);
        bindStatus(viewHolder);
    }

    @Override
    public SpannableStringBuilder getSummary() {
        return new SpannableStringBuilder(buildContent(getElems(), TiexinchaApplication.getAppContext()));
    }

    @Override
    public void release() {
    }
}
