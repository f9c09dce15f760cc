/*
 * Feeds the conversation list screen. The constructor already registers with ImSessionHelper, so
 * destroy must be called to unregister, and every notification is forwarded to the view as a new
 * message. loadConversations lists conversations synchronously, then fetches each one's latest
 * message asynchronously.
 */
package com.ralberen.tiexincha.presentation.presenter;

import com.ralberen.tiexincha.imlisten.ImSessionHelper;
import com.ralberen.tiexincha.presentation.view.ConversationView;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 会话列表逻辑
 */
public class ConversationPresenter implements Observer {
    private ConversationView view;

    public ConversationPresenter(ConversationView view) {
        this.view = view;
        ImSessionHelper.getInstance().addObserver(this);
    }

    public void destroy() {
        ImSessionHelper.getInstance().deleteObserver(this);
    }

    /**
     * 加载会话列表，再把每个会话的最后一条消息交给界面
     */
    public void loadConversations() {
        view.onLoadStart();
        List<TIMConversation> list = new ArrayList<TIMConversation>();
        long count = TIMManager.getInstance().getConversationCount();
        for (long i = 0; i < count; i++) {
            list.add(TIMManager.getInstance().getConversationByIndex(i));
        }
        view.onConversationsLoaded(list);
        view.refreshList();
        for (TIMConversation conversation : list) {
            // One message per conversation; replies arrive in any order and go through
            // onNewMessage like live messages, while errors and empty conversations add nothing.
            conversation.getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
                @Override
                public void onError(int code, String desc) {
                }

                @Override
                public void onSuccess(List<TIMMessage> messages) {
                    if (!messages.isEmpty()) {
                        view.onNewMessage(messages.get(0));
                    }
                }
            });
        }
    }

    public void deleteConversation(TIMConversationType type, String peer) {
        // The view is not notified here.
        TIMManager.getInstance().deleteConversation(type, peer);
    }

    @Override
    public void update(Observable observable, Object data) {
        // data is passed on unchecked, null included.
        view.onNewMessage((TIMMessage) data);
    }
}
