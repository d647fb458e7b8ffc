/*
 * Maps a MobileChatSysMessage onto a ChatMsgSys holding only its content; the base parse supplies
 * the id, time and chat id around it.
 */
package com.qualeto.android.model.chat.respparser.chatmsg;

import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSys;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSysMessage;

/**
 * 系统消息的解析类
 */
public class MobileChatSysMessageParser extends MobileChatMessageParserBase {

    @Override
    protected ChatMsgItemBase parseItem(MobileChatMessage mobileChatMessage) {
        ChatMsgSys msgItem = null;
        // Null or any other type logs an error and returns null instead of throwing.
        if (!(mobileChatMessage instanceof MobileChatSysMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatSysMessage");
        } else {
            msgItem = new ChatMsgSys();
            MobileChatSysMessage sysMessage = (MobileChatSysMessage) mobileChatMessage;
            msgItem.setContent(sysMessage.getContent());
        }
        return msgItem;
    }
}
