// Stands in for the Tencent IM SDK (2.x): an in-process message store shared by everything in the process.
package com.tencent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();

    // owner -> (type/peer -> conversation); messages for a user who is not logged in wait in offline
    private final Map<String, Map<String, TIMConversation>> store = new HashMap<>();
    private final Map<String, List<TIMMessage>> offline = new HashMap<>();
    private final List<TIMMessageListener> listeners = new ArrayList<>();
    String user;

    public static TIMManager getInstance() {
        return instance;
    }

    /**
     * Does nothing here, while the real SDK's init starts the SDK with the given context; the two
     * calls below likewise have no effect.
     */
    public void init(Context context) {
    }

    public void disableAutoReport() {
    }

    public void setLogLevel(TIMLogLevel level) {
    }

    /**
     * Ignores sdkAppId and accepts any non-empty identifier and sig, whereas the real SDK has
     * Tencent's servers verify the sig before a login succeeds.
     */
    public void login(int sdkAppId, TIMUser timUser, String userSig, final TIMCallBack cb) {
        final String id = timUser.getIdentifier();
        if (id == null || id.isEmpty() || userSig == null || userSig.isEmpty()) {
            post(() -> cb.onError(-1, "identifier and sig are required"));
            return;
        }
        user = id;
        post(cb::onSuccess);
        post(() -> {
            List<TIMMessage> msgs = offline.remove(id);
            if (msgs != null) {
                notifyListeners(msgs);
            }
        });
    }

    public void logout(TIMCallBack cb) {
        user = null;
        post(cb::onSuccess);
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return conversation(user, type, peer);
    }

    public long getConversationCount() {
        return conversations(user).size();
    }

    public TIMConversation getConversationByIndex(long index) {
        return new ArrayList<>(conversations(user).values()).get((int) index);
    }

    public boolean deleteConversation(TIMConversationType type, String peer) {
        return conversations(user).remove(type + "/" + peer) != null;
    }

    private Map<String, TIMConversation> conversations(String owner) {
        return store.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    TIMConversation conversation(String owner, TIMConversationType type, String peer) {
        return conversations(owner).computeIfAbsent(type + "/" + peer, k -> new TIMConversation(owner, type, peer));
    }

    // puts a copy of msg on the side of user `to`; online (unstored) messages reach only a logged-in peer
    void deliver(TIMMessage msg, String to, boolean store) {
        if (!store && !to.equals(user)) {
            return;
        }
        TIMMessage copy = new TIMMessage();
        copy.elems.addAll(msg.elems);
        copy.sender = msg.sender;
        copy.time = msg.time;
        copy.status = TIMMessageStatus.SendSucc;
        copy.conversation = conversation(to, TIMConversationType.C2C, msg.sender);
        if (store) {
            copy.conversation.messages.add(copy);
            copy.conversation.unread++;
        }
        if (to.equals(user)) {
            notifyListeners(Collections.singletonList(copy));
        } else {
            offline.computeIfAbsent(to, k -> new ArrayList<>()).add(copy);
        }
    }

    private void notifyListeners(List<TIMMessage> msgs) {
        for (TIMMessageListener listener : listeners) {
            listener.onNewMessages(msgs);
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
