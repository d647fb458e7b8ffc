/*
 * Maps a retracted-message notice to a ChatMsgSysRetracted. It builds the item through its
 * constructor from the sender's id and avatar and from whether the sender is the login user.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSysRetracted;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSysRetractedMessage;

public class SysRetractedMsgMapper extends ChatMessageMapper{
    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        // Other message types, or null, are logged and produce a null item.
        if (!(mobileChatMessage instanceof MobileChatSysRetractedMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileSysRetractedChatMessage" );
            return null;
        }

        MobileChatSysRetractedMessage retractedMessage = (MobileChatSysRetractedMessage)mobileChatMessage;

        // The sender is read twice without a check, so a retracted message has to carry one.
        return new ChatMsgSysRetracted(retractedMessage.getSender().getId(),
                retractedMessage.getSender().getAvatar(),
                retractedMessage.isSenderIsLoginUser());

    }
}
