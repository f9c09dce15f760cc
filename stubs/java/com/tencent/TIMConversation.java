// Stands in for the Tencent IM SDK's conversation: one user's side of a chat with a peer in the in-process store.
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    final String owner;
    final TIMConversationType type;
    final String peer;
    final List<TIMMessage> messages = new ArrayList<>();
    long unread;
    private TIMMessageDraft draft;

    TIMConversation(String owner, TIMConversationType type, String peer) {
        this.owner = owner;
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    public long getUnreadMessageNum() {
        return unread;
    }

    public void setReadMessage() {
        unread = 0;
    }

    public boolean hasDraft() {
        return draft != null;
    }

    public TIMMessageDraft getDraft() {
        return draft;
    }

    public void setDraft(TIMMessageDraft draft) {
        if (draft != null) {
            draft.timestamp = System.currentTimeMillis() / 1000;
        }
        this.draft = draft;
    }

    // up to count messages older than lastMsg (or the newest when null), newest first
    public void getMessage(int count, TIMMessage lastMsg, final TIMValueCallBack<List<TIMMessage>> cb) {
        // Reads only this in-process list; the real call can also fetch older messages from the
        // server.
        final List<TIMMessage> result = new ArrayList<>();
        int i = (lastMsg == null ? messages.size() : messages.indexOf(lastMsg)) - 1;
        for (; i >= 0 && result.size() < count; i--) {
            result.add(messages.get(i));
        }
        TIMManager.post(() -> cb.onSuccess(result));
    }

    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        send(msg, cb, true);
    }

    // not stored: reaches the peer only while the peer is logged in
    public void sendOnlineMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        send(msg, cb, false);
    }

    private void send(final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb, final boolean store) {
        msg.sender = owner;
        msg.self = true;
        msg.conversation = this;
        msg.time = System.currentTimeMillis() / 1000;
        msg.status = TIMMessageStatus.Sending;
        if (store) {
            messages.remove(msg);
            messages.add(msg);
        }
        TIMManager.post(() -> {
            boolean loggedIn = owner != null && owner.equals(TIMManager.getInstance().user);
            if (!loggedIn || msg.elems.isEmpty()) {
                msg.status = TIMMessageStatus.SendFail;
                cb.onError(-1, loggedIn ? "nothing to send" : "not logged in");
                return;
            }
            msg.status = TIMMessageStatus.SendSucc;
            cb.onSuccess(msg);
            // Only C2C messages are passed on; a Group message reaches no members here, unlike the
            // real SDK.
            if (type == TIMConversationType.C2C) {
                TIMManager.getInstance().deliver(msg, peer, store);
            }
        });
    }
}
