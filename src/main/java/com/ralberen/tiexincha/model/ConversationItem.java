/*
 * Adapts a Tencent IM TIMConversation into a conversation-list row. It combines the SDK's draft
 * and unread count with the latest MessageItem set by setLastMessage. getLastTime and getSummary
 * both pick whichever of the draft and the last message is newer. Names, titles and avatars come
 * from RequestCache keyed by the peer id. On a cache miss, GetUserInfoRequest.sendUserInfo is
 * fired and a fallback is returned for now.
 */
package com.ralberen.tiexincha.model;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.TiexinchaApplication;
import com.ralberen.tiexincha.activity.ChatActivity;
import com.ralberen.tiexincha.request.GetUserInfoRequest;
import com.ralberen.tiexincha.request.RequestCache;

public class ConversationItem extends ConversationBase {
    private TIMConversation conversation;
    private MessageItem lastMessage;
    /**
     * Copies type and peer into the inherited fields at construction, so open and the cache
     * lookups don't query the SDK each time.
     */
    public ConversationItem(TIMConversation conversation){
        this.conversation = conversation;
        this.type = conversation.getType();
        this.peer = conversation.getPeer();
    }
    
    @Override
    public long getLastTime(){
        long time = 0;
        if(conversation.hasDraft()){
            if(lastMessage != null && lastMessage.getMessage().timestamp() >= conversation.getDraft().getTimestamp())
                time =  lastMessage.getMessage().timestamp();
            else
                time = conversation.getDraft().getTimestamp();
        } else {
            if(lastMessage == null)
                time =  0;
            else
                time =  lastMessage.getMessage().timestamp();
        }
        return time;
    }

    /**
     * 打开会话
     */
    @Override
    public void open(Context context){
        ChatActivity.start(context, peer, type);
    }

    public void setLastMessage(MessageItem message){
        lastMessage = message;
    }

    /**
     * 获取未读消息数量
     */
    @Override
    public long getUnreadCount(){
        return conversation == null ? 0 : conversation.getUnreadMessageNum();
    }

    @Override
    public String getTitle() {
        String userName = null;
        switch (type){
            
            case C2C:
                RequestCache cache = RequestCache.loadCacheByKey(peer);
                if (cache != null) {
                    userName = cache.value;
                }else {
                    GetUserInfoRequest.sendUserInfo(peer);
                }
                break;
        }
        return userName;
    }

    /**
     * 获取消息摘要
     */
    @Override
    public SpannableStringBuilder getSummary(){
        SpannableStringBuilder summary;
        if(conversation.hasDraft()) {
            TextMessage draft = new TextMessage(conversation.getDraft());
            if (lastMessage == null || lastMessage.getMessage().timestamp() < conversation.getDraft().getTimestamp()) {
                summary = new SpannableStringBuilder();
                summary.append(TiexinchaApplication.getAppContext().getString(R.string.conversation_draft));
                summary.append(draft.getSummary());
            } else {
                summary = lastMessage.getSummary();
            }
        } else {
            summary = new SpannableStringBuilder();
            summary.append("");
            if(lastMessage != null) {
                summary = lastMessage.getSummary();
            }
        }
        return summary;
    }

   

    @Override
    public String getName() {
        RequestCache cache = RequestCache.loadCacheByKey(peer);
        if (cache != null) {
            name = cache.key;
        }else {
            GetUserInfoRequest.sendUserInfo(peer);
            name = peer;
        }
        return name;
    }

    @Override
    public String getAvatarUrl() {
        RequestCache cache = RequestCache.loadCacheByKey(peer);
        return cache == null ? null : cache.value;
    }

       /**
     * Get conversation type, includes c2c and group type.
     * @return conversation type.
     */
    public TIMConversationType getType() {
        return conversation.getType();
    }

}
