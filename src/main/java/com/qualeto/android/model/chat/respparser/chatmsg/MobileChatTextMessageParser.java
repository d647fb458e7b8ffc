/*
 * Maps a MobileChatTextMessage onto a ChatMsgText that carries just the content string.
 */
package com.qualeto.android.model.chat.respparser.chatmsg;

import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgText;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatTextMessage;

/**
 * 解析普通的文本消息
 */
public class MobileChatTextMessageParser extends MobileChatMessageParserBase {
    @Override
    protected ChatMsgItemBase parseItem(MobileChatMessage mobileChatMessage) {
        ChatMsgText msgItem = null;
        // A wrong type or null gives a logged error and a null item. The factory routes only
        // MobileChatTextMessage instances here, so this branch guards direct callers.
        if (!(mobileChatMessage instanceof MobileChatTextMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatTextMessage");
        } else {
            msgItem = new ChatMsgText();
            MobileChatTextMessage textMessage = (MobileChatTextMessage) mobileChatMessage;
            msgItem.setContent(textMessage.getContent());
        }
        return msgItem;
    }
}
