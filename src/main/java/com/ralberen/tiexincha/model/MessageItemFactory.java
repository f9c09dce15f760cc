/*
 * Picks the MessageItem subclass for a TIMMessage from the type of its first element.
 */
package com.ralberen.tiexincha.model;

import com.tencent.TIMMessage;

/**
 * 消息Item生成工厂
 */
public class MessageItemFactory {
    /**
     * 创建消息Item
     */
    public static MessageItem create(TIMMessage message){
        MessageItem item = null;
        // Only element 0 decides the type, and Text and Face both map to TextMessage. Any other
        // element type leaves item null, so callers must handle a null return.
        switch (message.getElement(0).getType()){

            case Text:
            case Face:
                item = new TextMessage(message);
                break;
            case Image:
                item = new ImageMessage(message);
                break;
            case Sound:
                item = new SoundMessageItem(message);
                break;
            case Custom:
                item = new CustomMessage(message);
                break;
        }
        return item;
    }
}
