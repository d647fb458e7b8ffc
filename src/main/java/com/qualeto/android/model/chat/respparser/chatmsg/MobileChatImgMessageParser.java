/*
 * Maps a MobileChatImageMessage onto a ChatMsgImg, copying the URL and size of both the full image
 * and the thumbnail; any other type is logged and gives null.
 */
package com.qualeto.android.model.chat.respparser.chatmsg;

import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgImg;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.mimi.model.domain.mobile.MobileChatImageMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;

public class MobileChatImgMessageParser extends MobileChatMessageParserBase {

    @Override
    protected ChatMsgItemBase parseItem(MobileChatMessage mobileChatMessage) {
        ChatMsgImg imgItem = null;
        if (!(mobileChatMessage instanceof MobileChatImageMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatImageMessage");
        } else {
            imgItem = new ChatMsgImg();
            MobileChatImageMessage chatMsg = (MobileChatImageMessage) mobileChatMessage;
            // Each of the two images is optional and checked on its own. A message with only a
            // thumbnail yields an item whose main URL, width and height keep their defaults.
            if(chatMsg.getImage() != null) {
                imgItem.setUrl(chatMsg.getImage().getUrl());
                imgItem.setWidth(chatMsg.getImage().getWidth());
                imgItem.setHeight(chatMsg.getImage().getHeight());
            }
            if(chatMsg.getThumbnail() != null) {
                imgItem.setThumbUrl(chatMsg.getThumbnail().getUrl());
                imgItem.setThumbWidth(chatMsg.getThumbnail().getWidth());
                imgItem.setThumbHeight(chatMsg.getThumbnail().getHeight());
            }
        }
        return imgItem;
    }
}
