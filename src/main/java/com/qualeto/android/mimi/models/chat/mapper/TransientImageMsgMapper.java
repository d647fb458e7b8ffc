/*
 * Maps a transient image message to a ChatMsgTransientImg. Full-image and thumbnail URL and size
 * are copied when present, and the read flag is copied always.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgTransientImg;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatTransientImageMessage;

public class TransientImageMsgMapper extends ChatMessageMapper {
    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        // Casts without an instanceof check, so any other type throws ClassCastException;
        // ChatMsgMapperFactory hands this mapper only MobileChatTransientImageMessage instances.
        MobileChatTransientImageMessage mobileMsg = (MobileChatTransientImageMessage) mobileChatMessage;
        ChatMsgTransientImg chatMsg = new ChatMsgTransientImg();
        if (mobileMsg.getImage() != null) {
            chatMsg.setHeight(mobileMsg.getImage().getHeight());
            chatMsg.setWidth(mobileMsg.getImage().getWidth());
            chatMsg.setUrl(mobileMsg.getImage().getUrl());
        }
        // As with the full image, a missing thumbnail just leaves the thumb fields unset.
        if (mobileMsg.getThumbnail() != null) {
            chatMsg.setThumbUrl(mobileMsg.getThumbnail().getUrl());
            chatMsg.setThumbWidth(mobileMsg.getThumbnail().getWidth());
            chatMsg.setThumbHeight(mobileMsg.getThumbnail().getHeight());
        }
        // The read flag is copied whether or not the image parts are present.
        chatMsg.setRead(mobileMsg.isRead());

        return chatMsg;
    }
}
