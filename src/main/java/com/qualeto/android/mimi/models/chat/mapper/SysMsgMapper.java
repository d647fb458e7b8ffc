/*
 * Maps a system message to a ChatMsgSys holding only its content.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSys;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSysMessage;

public class SysMsgMapper extends ChatMessageMapper {
    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        ChatMsgSys chatMsgItem = null;
        // Other message types, or null, are logged and yield a null item. toChatMessage still
        // returns the ChatMessage with its header fields set and that null item.
        if (!(mobileChatMessage instanceof MobileChatSysMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatSysMessage" );
            return chatMsgItem;
        }

        chatMsgItem = new ChatMsgSys();
        MobileChatSysMessage msg = (MobileChatSysMessage) mobileChatMessage;
        chatMsgItem.setContent(msg.getContent());

        return chatMsgItem;
    }
}
