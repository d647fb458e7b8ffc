/*
 * Maps a summons message to a ChatMsgSummons, copying its content and its system content into two
 * separate fields.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSummons;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSummonsMessage;

public class SummonsMsgMapper extends ChatMessageMapper {
    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        ChatMsgSummons chatMsgItem = null;
        // Other message types, or null, are logged and yield a null item, which toChatMessage
        // stores unchanged.
        if (!(mobileChatMessage instanceof MobileChatSummonsMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatSummonsMessage" );
            return chatMsgItem;
        }

        MobileChatSummonsMessage mobileMsg = (MobileChatSummonsMessage) mobileChatMessage;
        chatMsgItem = new ChatMsgSummons();
        // Both contents are copied as they are, with no null check or fallback between them.
        chatMsgItem.setContent(mobileMsg.getContent());
        chatMsgItem.setSysContent(mobileMsg.getSysContent());

        return chatMsgItem;
    }
}
