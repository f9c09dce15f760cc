/*
 * Text-and-emoticon chat message. An input box's Editable is split into text and face elements,
 * where each emoticon is an ImageSpan over the digits of its index. buildContent turns elements
 * back into that same form, loading emoticon/<index>.png from assets, for both the chat bubble and
 * the conversation summary. Messages can also come from the SDK or from a saved draft.
 */
package com.ralberen.tiexincha.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMFaceElem;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageDraft;
import com.tencent.TIMTextElem;
import com.ralberen.tiexincha.TiexinchaApplication;
import com.ralberen.tiexincha.activity.adapter.ChatAdapter.ChatMessageViewHolder;

import java.io.IOException;
import java.io.InputStream;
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
        // 表情是输入框里的ImageSpan，文字为表情序号
        for (int start = 0, end; start < s.length(); start = end) {
            // end is the next point where an ImageSpan starts or ends, so each run is either
            // wholly under spans or wholly plain, and every pass moves start forward.
            end = s.nextSpanTransition(start, s.length(), ImageSpan.class);
            if (s.getSpans(start, end, ImageSpan.class).length > 0) {
                TIMFaceElem face = new TIMFaceElem();
                // Span text must be the decimal index or parseInt throws; for "hi" followed by a
                // span over "12" the message gets a text element "hi" and a face element 12.
                face.setIndex(Integer.parseInt(s.subSequence(start, end).toString()));
                message.addElement(face);
            } else {
                TIMTextElem elem = new TIMTextElem();
                elem.setText(s.subSequence(start, end).toString());
                message.addElement(elem);
            }
        }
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
            // Only text and face elements add content; other element types are skipped.
            if (elem.getType() == TIMElemType.Text) {
                content.append(((TIMTextElem) elem).getText());
            } else if (elem.getType() == TIMElemType.Face) {
                String index = String.valueOf(((TIMFaceElem) elem).getIndex());
                try (InputStream is = context.getAssets().open("emoticon/" + index + ".png")) {
                    Bitmap face = BitmapFactory.decodeStream(is);
                    // The index text carries the ImageSpan, the same shape the Editable
                    // constructor reads, so text "ok" then face 3 gives "ok3" with the image over
                    // "3".
                    content.append(index, new ImageSpan(context, face, ImageSpan.ALIGN_BASELINE), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (IOException e) {
                    // Without the asset the index shows as plain digits.
                    content.append(index);
                }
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
