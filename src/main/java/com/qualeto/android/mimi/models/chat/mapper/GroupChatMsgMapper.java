/*
 * Maps a message that shares a group chat into a ChatMsgGroupChat carrying that group's id, name,
 * description and image URL.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupChat;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.mimi.model.domain.mobile.MobileChatGroupChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;

public class GroupChatMsgMapper extends ChatMessageMapper {

    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        // Other message types, or null, are logged and produce a null item.
        if (!(mobileChatMessage instanceof MobileChatGroupChatMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatGroupChatMessage" );
            return null;
        }

        ChatMsgGroupChat chatMsgItem = new ChatMsgGroupChat();
        MobileChatGroupChatMessage mobileMsg = (MobileChatGroupChatMessage) mobileChatMessage;
        // The item's chat id is the shared group's id. It is not the chatId of the conversation
        // holding the message, which toChatMessage sets on the ChatMessage itself.
        chatMsgItem.setChatId(mobileMsg.getGroupChatId());
        chatMsgItem.setChatName(mobileMsg.getGroupChatName());
        chatMsgItem.setDescription(mobileMsg.getGroupChatDescription());
        chatMsgItem.setImageUrl(mobileMsg.getImageUrl());

        return chatMsgItem;
    }
}
