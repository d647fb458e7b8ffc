/*
 * Maps a MobileChatVoiceMessage onto a ChatMsgVoice with the clip's duration, id and URL; any
 * other type is logged and yields null.
 */
package com.qualeto.android.model.chat.respparser.chatmsg;

import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgVoice;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatVoiceMessage;

public class MobileChatVoiceMessageParser extends MobileChatMessageParserBase {
    @Override
    protected ChatMsgItemBase parseItem(MobileChatMessage mobileChatMessage) {
        ChatMsgVoice voiceItem = null;
        if (!(mobileChatMessage instanceof MobileChatVoiceMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatVoiceMessage");
        } else {
            MobileChatVoiceMessage voiceMessage = (MobileChatVoiceMessage) mobileChatMessage;
            voiceItem = new ChatMsgVoice();
            // A message with no voice object still yields a ChatMsgVoice, with duration, id and
            // URL left at their defaults, so callers get an item rather than null.
            if(voiceMessage.getVoice() != null) {
                voiceItem.setDuration(voiceMessage.getVoice().getDuration());
                voiceItem.setVoiceId(voiceMessage.getVoice().getId());
                voiceItem.setVoiceUrl(voiceMessage.getVoice().getUrl());
            }
        }
        return voiceItem;
    }
}
