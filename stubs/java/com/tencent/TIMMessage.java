// Stands in for the Tencent IM SDK's message: elements, sender, time and send status, kept in the in-process store.
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private static long lastId;

    final List<TIMElem> elems = new ArrayList<>();
    private final long id = ++lastId;
    String sender;
    boolean self;
    long time;
    TIMConversation conversation;
    TIMMessageStatus status = TIMMessageStatus.Sending;

    public void addElement(TIMElem elem) {
        elems.add(elem);
    }

    public TIMElem getElement(int i) {
        return elems.get(i);
    }

    public int getElementCount() {
        return elems.size();
    }

    // seconds
    public long timestamp() {
        return time;
    }

    public boolean isSelf() {
        return self;
    }

    public String getSender() {
        return sender;
    }

    // the store keeps no profiles
    public TIMUserProfile getSenderProfile() {
        return null;
    }

    /**
     * Always null, even on group messages, whereas the real SDK can return the sender's group
     * member info there.
     */
    public TIMGroupMemberInfo getSenderGroupMemberProfile() {
        return null;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public TIMMessageStatus status() {
        return status;
    }

    public long getMsgUniqueId() {
        return id;
    }

    public boolean remove() {
        status = TIMMessageStatus.HasDeleted;
        return conversation != null && conversation.messages.remove(this);
    }
}
