/*
 * Maps a group-application status message to a ChatMsgGroupApplicationResult, copying its content
 * and converting its status.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupApplicationResult;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.mimi.model.domain.mobile.MobileChatGroupApplicationStatusMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;

public class GroupApplicationMsgMapper extends ChatMessageMapper {
    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        ChatMsgGroupApplicationResult chatMsg = null;
        // Any other message type, including null, is logged and yields a null item, which
        // toChatMessage then stores unchanged in the ChatMessage.
        if (!(mobileChatMessage instanceof MobileChatGroupApplicationStatusMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatGroupApplicationStatusMessage" );
            return chatMsg;
        }

        chatMsg = new ChatMsgGroupApplicationResult();
        MobileChatGroupApplicationStatusMessage statusMessage = (MobileChatGroupApplicationStatusMessage) mobileChatMessage;
        chatMsg.setContent(statusMessage.getContent());
        // The raw status from the mobile message is run through parseGroupChatApplicationStatus,
        // so the entity holds the AppConfigModule status type instead of the mobile value.
        chatMsg.setStatus(AppConfigModule.GroupChatApplicationStatus.parseGroupChatApplicationStatus(statusMessage.getStatus()));

        return chatMsg;
    }
}
