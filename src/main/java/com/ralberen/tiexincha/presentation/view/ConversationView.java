/*
 * Callbacks for the conversation list screen; while loading, ConversationPresenter calls
 * onLoadStart, onConversationsLoaded and refreshList in that order, then onNewMessage for each
 * latest message.
 */
package com.ralberen.tiexincha.presentation.view;

import com.tencent.TIMConversation;
import com.tencent.TIMGroupCacheInfo;
import com.tencent.TIMMessage;

import java.util.List;

/**
 * 会话列表界面
 */
public interface ConversationView {

    void onLoadStart();

    void onGroupInfoUpdated(TIMGroupCacheInfo info);

    void onNewMessage(TIMMessage message);

    void onConversationRemoved(String identifier);

    void onConversationsLoaded(List<TIMConversation> conversations);

    void refreshList();
}
