/*
 * Maps a text message to a ChatMsgText holding only its content.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgText;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatTextMessage;

public class TextMsgMapper extends ChatMessageMapper {
    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        ChatMsgText chatMsgItem = null;
        // Other message types, or null, are logged and yield a null item. toChatMessage still
        // returns the ChatMessage with its header fields set and that null item.
        if (!(mobileChatMessage instanceof MobileChatTextMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatTextMessage" );
            return chatMsgItem;
        }

        chatMsgItem = new ChatMsgText();
        MobileChatTextMessage msg = (MobileChatTextMessage) mobileChatMessage;
        chatMsgItem.setContent(msg.getContent());

        return chatMsgItem;
    }
}
