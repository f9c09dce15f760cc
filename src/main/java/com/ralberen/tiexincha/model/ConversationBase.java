package com.ralberen.tiexincha.model;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.tencent.TIMConversationType;

public abstract class ConversationBase implements Comparable {
    protected String key;
    protected TIMConversationType type;
    protected String title;

    public abstract void refresh(Context context);

    public abstract SpannableStringBuilder getSummary();
    public abstract long getCreateTime();
    public abstract long getLastTime();
    public abstract String getTitle();
    public abstract String getContent();

    @Override
    public int compareTo(Object o) {
        if (!(o instanceof ConversationBase)) {
            throw new ClassCastException();
        }
        ConversationBase another = (ConversationBase) o;
        final long diffs = another.getLastTime() - getLastTime();
        return diffs > 0 ? 1 : (diffs < 0 ? -1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConversationBase that = (ConversationBase) o;

        if (!key.equals(that.key)) return false;
        return type == that.type;

    }

    public String getKey(){
        return key;
    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
