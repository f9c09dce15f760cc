/*
 * Base type for one chat message shown in ChatAdapter, wrapping a TIMMessage. bindView sets up the
 * shared parts of a row: the time header, the note, the left or right panel and the group sender
 * name. It returns the container that a subclass's renderContent fills. updateShowTime must be
 * called with the previous message before binding, because bindView reads the showTime flag it
 * sets. bindStatus and clearView reuse the same view-holder fields.
 */
package com.ralberen.tiexincha.model;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.TIMConversationType;
import com.tencent.TIMMessage;
import com.ralberen.tiexincha.activity.adapter.ChatAdapter.ChatMessageViewHolder;
import com.ralberen.tiexincha.util.TimeFormatter;

public abstract class MessageItem {
    /**
     * Package-private so that subclasses in this package, such as the ones MessageItemFactory
     * builds, set it in their constructors. Most methods here dereference it without a null check.
     */
    TIMMessage message;
    private String note;
    private boolean showTime;

    private void bindNote(ChatMessageViewHolder viewHolder) {
        //绑定备注文案
        if(note != null && !note.equals("")){
            viewHolder.rightDesc.setVisibility(View.VISIBLE);
            viewHolder.rightDesc.setText(note);
        } else {
            viewHolder.rightDesc.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定界面布局
     * @param viewHolder 界面控件集合
     * @return 消息布局的容器
     */
    public RelativeLayout bindView(ChatMessageViewHolder viewHolder){
        viewHolder.systemMessage.setVisibility(showTime ? View.VISIBLE : View.GONE);
        viewHolder.systemMessage.setText(TimeFormatter.format(message.timestamp()));
        bindNote(viewHolder);
        RelativeLayout container;
        if(message.isSelf()){
            viewHolder.leftPanel.setVisibility(View.GONE);
            viewHolder.rightPanel.setVisibility(View.VISIBLE);
            container = viewHolder.rightMessage;
        } else {
            viewHolder.leftPanel.setVisibility(View.VISIBLE);
            viewHolder.rightPanel.setVisibility(View.GONE);
            if(message.getConversation().getType() == TIMConversationType.Group){
                viewHolder.sender.setVisibility(View.VISIBLE);
                String name = "";
                // The group sender label falls back in order: group name card, then profile
                // nickname, then the raw sender id.
                if(message.getSenderGroupMemberProfile() != null){
                    name = message.getSenderGroupMemberProfile().getNameCard();
                }
                if(name.equals("") && message.getSenderProfile() != null){
                    name = message.getSenderProfile().getNickName();
                }
                if(name.equals("")){
                    name = message.getSender();
                }
                viewHolder.sender.setText(name);
            } else {
                viewHolder.sender.setVisibility(View.GONE);
            }
            container = viewHolder.leftMessage;
        }
        return container;
    }

    //与上一条消息间隔超过5分钟时显示时间
    public void updateShowTime(TIMMessage prev){
        if(prev == null){
            showTime = true;
            return;
        }
        if(message.timestamp() - prev.timestamp() > 5 * 60){
            showTime = true;
        } else {
            showTime = false;
        }
    }

    /**
     * 在界面上显示消息内容
     * @param viewHolder 界面控件集合
     * @param context 上下文
     */
    public abstract void renderContent(ChatMessageViewHolder viewHolder,Context context);

    /**
     * 设置消息对应的备注信息
     * @param note 备注内容
     */
    public void setNote(String note){
        this.note = note;
    }

    /**
     * 获取消息摘要
     * @return 返回消息摘要
     */
    public abstract SpannableStringBuilder getSummary();

    //绑定发送状态
    public void bindStatus(ChatMessageViewHolder viewHolder){
        // A failed send also hides the left panel, and any other status leaves the indicators as
        // they were.
        switch (message.status()){

            case Sending:
                viewHolder.sendError.setVisibility(View.GONE);
                viewHolder.sending.setVisibility(View.VISIBLE);
                break;
            case SendSucc:
                viewHolder.sendError.setVisibility(View.GONE);
                viewHolder.sending.setVisibility(View.GONE);
                break;
            case SendFail:
                viewHolder.sendError.setVisibility(View.VISIBLE);
                viewHolder.sending.setVisibility(View.GONE);
                viewHolder.leftPanel.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

   

    /**
     * 处理界面的释放
     */
    public abstract void release();

    /**
     * Calls bindView to pick the container on this message's side, then empties it and drops its
     * click listener. Each bindView call also reapplies the visibility settings.
     */
    protected void clearView(ChatMessageViewHolder viewHolder){
        bindView(viewHolder).removeAllViews();
        bindView(viewHolder).setOnClickListener(null);
    }

    /**
     * 获取该自定义消息实体对应的TIMMessage
     * @return TIMMessage
     */
    public TIMMessage getMessage(){
        return message;
    }

    /**
     * 此消息是不是自己发出的
     * @return 是不是自己发出的 true|false
     */
    public boolean isSelf(){
        return message.isSelf();
    }

    /**
     * 移除消息
     */
    public void remove(){
        if(message != null){
            message.remove();
        }
    }
}
