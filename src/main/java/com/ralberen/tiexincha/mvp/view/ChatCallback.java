/*
 * Callbacks the chat screen implements: input-panel actions such as sending text and recording
 * voice, plus ChatPresenter's results for history, drafts, new messages and failed sends.
 */
package com.ralberen.tiexincha.mvp.view;

import com.tencent.TIMMessage;
import com.tencent.TIMMessageDraft;

import java.util.List;

/**
 * 聊天界面：输入面板和ChatPresenter的回调
 */
public interface ChatCallback {

    void cancelVoiceRecording(boolean released);

    void clearMessages();

    void openImagePicker();

    void sendText();

    void startVoiceRecording();

    void stopVoiceRecording();

    void sendTypingStatus();

    void onNewMessage(TIMMessage message);

    /**
     * Receives one page from ChatPresenter.loadHistory, at most 20 messages.
     */
    void onHistoryLoaded(List<TIMMessage> messages);

    void onDraftReceived(TIMMessageDraft draft);

    void onMessageSendFailed(int code, String desc, TIMMessage message);
}
