/*
 * Maps a MobileChatTransientImageMessage onto a ChatMsgTransientImg, copying the image URL and
 * size and the read flag.
 */
package com.qualeto.android.model.chat.respparser.chatmsg;

import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgTransientImg;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatTransientImageMessage;

/** 临时图片消息解析器 */
public class MobileChatTransientImageMessageParser extends MobileChatMessageParserBase {
    @Override
    protected ChatMsgItemBase parseItem(MobileChatMessage mobileChatMessage) {
        // Casts without a type check, so another message type throws ClassCastException rather
        // than returning null.
        MobileChatTransientImageMessage chatMessage = (MobileChatTransientImageMessage) mobileChatMessage;
        ChatMsgTransientImg transientImg = new ChatMsgTransientImg();
        // Size and URL are copied only when the image is present, but the read flag is always set.
        if(chatMessage.getImage() != null) {
            transientImg.setHeight(chatMessage.getImage().getHeight());
            transientImg.setWidth(chatMessage.getImage().getWidth());
            transientImg.setUrl(chatMessage.getImage().getUrl());
        }
        transientImg.setRead(chatMessage.isRead());
        return transientImg;
    }
}
