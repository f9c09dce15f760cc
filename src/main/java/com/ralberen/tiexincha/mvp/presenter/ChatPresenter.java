/*
 * Drives one chat screen for one conversation picked by type and peer. start registers for
 * new-message notifications from ImSessionHelper, loads the newest page and hands any draft to the
 * view, and destroy must unregister it. Sends are announced through ImSessionHelper before they
 * finish, and incoming notifications are filtered to this conversation, marking it read as they
 * arrive.
 */
package com.ralberen.tiexincha.mvp.presenter;

import com.ralberen.tiexincha.imlisten.ImSessionHelper;
import com.ralberen.tiexincha.mvp.view.ChatCallback;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageDraft;
import com.tencent.TIMValueCallBack;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天界面逻辑：一个会话的历史、发送、草稿和新消息
 */
public class ChatPresenter implements Observer {
    private static final int PAGE_SIZE = 20;

    private ChatCallback view;
    private TIMConversation conversation;
    /**
     * True while a history page is being fetched; a loadHistory call made meanwhile is dropped,
     * not queued.
     */
    private boolean loading;

    public ChatPresenter(ChatCallback view, String identify, TIMConversationType type) {
        this.view = view;
        conversation = TIMManager.getInstance().getConversation(type, identify);
    }

    public void start() {
        ImSessionHelper.getInstance().addObserver(this);
        loadHistory(null);
        if (conversation.hasDraft()) {
            view.onDraftReceived(conversation.getDraft());
        }
    }

    /**
     * 离开界面时已读上报
     */
    public void pause() {
        conversation.setReadMessage();
    }

    public void destroy() {
        ImSessionHelper.getInstance().deleteObserver(this);
    }

    /**
     * 加载比last更早的消息，last为null时加载最新的
     */
    public void loadHistory(TIMMessage last) {
        if (loading) {
            return;
        }
        loading = true;
        // Asks for at most 20 messages; the flag is cleared on either outcome so paging can resume
        // after an error.
        conversation.getMessage(PAGE_SIZE, last, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                loading = false;
            }

            @Override
            public void onSuccess(List<TIMMessage> messages) {
                loading = false;
                view.onHistoryLoaded(messages);
            }
        });
    }

    public void sendMessage(final TIMMessage message) {
        conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                view.onMessageSendFailed(code, desc, message);
                // null is posted once the send ends, failed or succeeded, after the message itself
                // was posted when sending began.
                ImSessionHelper.getInstance().notifyMessage(null);
            }

            @Override
            public void onSuccess(TIMMessage msg) {
                ImSessionHelper.getInstance().notifyMessage(null);
            }
        });
        //发送中的消息
        ImSessionHelper.getInstance().notifyMessage(message);
    }

    public void sendTypingStatus(TIMMessage message) {
        // Sent as an online message; both outcomes are ignored.
        conversation.sendOnlineMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(TIMMessage msg) {
            }
        });
    }

    /**
     * 保存草稿，message为null时清除
     */
    public void saveDraft(TIMMessage message) {
        TIMMessageDraft draft = null;
        if (message != null) {
            draft = new TIMMessageDraft();
            for (int i = 0; i < message.getElementCount(); i++) {
                draft.addElem(message.getElement(i));
            }
        }
        conversation.setDraft(draft);
    }

    @Override
    public void update(Observable observable, Object data) {
        TIMMessage msg = (TIMMessage) data;
        // The && binds before the ||: a null message, such as sendMessage posts, always passes,
        // otherwise type and peer must both match; either way the view gets it and the
        // conversation is marked read.
        if (msg == null || msg.getConversation().getType() == conversation.getType()
                && msg.getConversation().getPeer().equals(conversation.getPeer())) {
            view.onNewMessage(msg);
            conversation.setReadMessage();
        }
    }
}
