package com.ralberen.tiexincha.model;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.tencent.TIMConversationType;

public abstract class ConversationBase implements Comparable {
    protected String peer;
    protected TIMConversationType type;
    protected String name;

    public abstract void open(Context context);

    public abstract SpannableStringBuilder getSummary();
    public abstract long getUnreadCount();
    public abstract long getLastTime();
    public abstract String getTitle();
    public abstract String getName();
    public abstract String getAvatarUrl();

    @Override
    public int compareTo(Object o) {
        if (!(o instanceof ConversationBase)) {
            throw new ClassCastException();
        }
        ConversationBase another = (ConversationBase) o;
        // Newer conversations sort first: the larger getLastTime compares as smaller. Using the
        // sign of the difference avoids truncating a long to int. Two conversations with equal
        // times compare as 0 even when they are not equal.
        final long diffs = another.getLastTime() - getLastTime();
        return diffs > 0 ? 1 : (diffs < 0 ? -1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality and hashCode depend only on peer and type. Both must be non-null, or these
        // methods throw NullPointerException.
        if (o == null || getClass() != o.getClass()) return false;

        ConversationBase that = (ConversationBase) o;

        if (!peer.equals(that.peer)) return false;
        return type == that.type;

    }

    public String getKey(){
        return peer;
    }

    @Override
    public int hashCode() {
        int result = peer.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
