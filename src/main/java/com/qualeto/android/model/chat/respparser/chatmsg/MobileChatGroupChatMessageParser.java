/*
 * Maps a MobileChatGroupChatMessage onto a ChatMsgGroupChat item, copying the group id, name,
 * description and image URL. It is called from the base parse after the shared message fields are
 * filled.
 */
package com.qualeto.android.model.chat.respparser.chatmsg;

import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgGroupChat;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.mimi.model.domain.mobile.MobileChatGroupChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;

public class MobileChatGroupChatMessageParser extends MobileChatMessageParserBase {

    @Override
    protected ChatMsgItemBase parseItem(MobileChatMessage mobileChatMessage) {
        ChatMsgGroupChat msgItem = null;
        // Any other message type, including null, logs an error and returns null, so the
        // ChatMessage built by parse gets a null item.
        if (!(mobileChatMessage instanceof MobileChatGroupChatMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatGroupChatMessage");
        } else {
            msgItem = new ChatMsgGroupChat();
            MobileChatGroupChatMessage chatMessage = (MobileChatGroupChatMessage) mobileChatMessage;
            msgItem.setChatId(chatMessage.getGroupChatId());
            msgItem.setChatName(chatMessage.getGroupChatName());
            msgItem.setDescription(chatMessage.getGroupChatDescription());
            msgItem.setImageUrl(chatMessage.getImageUrl());
        }
        return msgItem;
    }
}
