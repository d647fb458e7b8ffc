/*
 * Maps a voice message to a ChatMsgVoice holding the clip's id, URL and duration.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgVoice;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatVoiceMessage;

public class VoiceMsgMapper extends ChatMessageMapper {
    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        ChatMsgVoice chatMsgItem = null;
        // Other message types, or null, are logged and yield a null item.
        if (!(mobileChatMessage instanceof MobileChatVoiceMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatVoiceMessage" );
            return chatMsgItem;
        }

        MobileChatVoiceMessage mobileMsg = (MobileChatVoiceMessage) mobileChatMessage;
        chatMsgItem = new ChatMsgVoice();
        // Without a voice object the ChatMsgVoice is still returned, with id, URL and duration
        // left unset.
        if (mobileMsg.getVoice() != null) {
            chatMsgItem.setDuration(mobileMsg.getVoice().getDuration());
            chatMsgItem.setVoiceId(mobileMsg.getVoice().getId());
            chatMsgItem.setVoiceUrl(mobileMsg.getVoice().getUrl());
        }

        return chatMsgItem;
    }
}
