/*
 * Maps an image message to a ChatMsgImg, copying URL, width and height separately for the full
 * image and for its thumbnail.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.ChatMsgImg;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.mimi.model.domain.mobile.MobileChatImageMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;

public class ImageMsgMapper extends ChatMessageMapper {

    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        ChatMsgImg chatMsgItem = null;
        // Other message types, or null, are logged and yield a null item.
        if (!(mobileChatMessage instanceof MobileChatImageMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatImageMessage" );
            return chatMsgItem;
        }

        chatMsgItem = new ChatMsgImg();
        MobileChatImageMessage mobileMsg = (MobileChatImageMessage) mobileChatMessage;
        // Image and thumbnail are checked independently. A message with only a thumbnail still
        // gets thumb URL and size while the full-image fields stay unset, and the reverse also
        // holds.
        if (mobileMsg.getImage() != null) {
            chatMsgItem.setUrl(mobileMsg.getImage().getUrl());
            chatMsgItem.setWidth(mobileMsg.getImage().getWidth());
            chatMsgItem.setHeight(mobileMsg.getImage().getHeight());
        }

        if (mobileMsg.getThumbnail() != null) {
            chatMsgItem.setThumbUrl(mobileMsg.getThumbnail().getUrl());
            chatMsgItem.setThumbWidth(mobileMsg.getThumbnail().getWidth());
            chatMsgItem.setThumbHeight(mobileMsg.getThumbnail().getHeight());
        }

        return chatMsgItem;
    }
}
