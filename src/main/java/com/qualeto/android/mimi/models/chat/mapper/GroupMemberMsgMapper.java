/*
 * Maps a group-member event message to a ChatMsgGroupMember. The item holds the member's id and
 * avatar, the parsed member status, the kick reason and the removed-member count.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupMember;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.mimi.model.domain.mobile.MobileChatGroupMemberMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;

public class GroupMemberMsgMapper extends ChatMessageMapper {
    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        ChatMsgGroupMember chatMsg = null;
        // Other message types, or null, are logged and give a null item.
        if (!(mobileChatMessage instanceof MobileChatGroupMemberMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileChatGroupMemberMessage" );
            return chatMsg;
        }

        chatMsg = new ChatMsgGroupMember();
        MobileChatGroupMemberMessage mobileMsg = (MobileChatGroupMemberMessage) mobileChatMessage;
        // The member is optional: without one, id and avatar stay unset, while status, reason and
        // count are still copied.
        if (mobileMsg.getMember() != null) {
            chatMsg.setMemberAvatar(mobileMsg.getMember().getAvatar());
            chatMsg.setMemberId(mobileMsg.getMember().getId());
        }
        // Status is converted by GroupMemberStatus.parseGroupMemberStatus; reason and count are
        // copied unchanged.
        chatMsg.setStatus(GroupMemberStatus.parseGroupMemberStatus(mobileMsg.getStatus()));
        chatMsg.setKickedReason(mobileMsg.getKickedReason());
        chatMsg.setRemovedMemberCount(mobileMsg.getRemovedMemberCount());

        return chatMsg;
    }
}
