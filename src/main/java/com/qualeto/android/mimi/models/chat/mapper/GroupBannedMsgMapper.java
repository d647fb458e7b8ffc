/*
 * Maps a group member-ban message to a ChatMsgGroupBannedMember. It copies the ban id, the banned
 * member's id and avatar, and two flags: whether ban details can be shown and whether the member
 * is the login user. It then translates the mobile ban status into the entity's own Status enum
 * case by case.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupBannedMember;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChatMemberBanMessage;

public class GroupBannedMsgMapper extends ChatMessageMapper {
    @Override
    protected ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage) {
        ChatMsgGroupBannedMember chatMsgGroupBannedMember = null;
        // Other message types, or null, are logged and give a null item.
        if (!(mobileChatMessage instanceof MobileGroupChatMemberBanMessage)) {
            logger.error("mobileChatMessage is not an instance of MobileGroupChatMemberBanMessage" );
            return chatMsgGroupBannedMember;
        }

        MobileGroupChatMemberBanMessage banMessage = (MobileGroupChatMemberBanMessage) mobileChatMessage;

        chatMsgGroupBannedMember = new ChatMsgGroupBannedMember();
        chatMsgGroupBannedMember.setBanId(banMessage.getBanId());
        // getMember() is read for both id and avatar without a check, so a ban message has to
        // carry its member.
        chatMsgGroupBannedMember.setMemberId(banMessage.getMember().getId());
        chatMsgGroupBannedMember.setMemberAvatar(banMessage.getMember().getAvatar());
        chatMsgGroupBannedMember.setCanShowBanDetail(banMessage.isCanShowBanDetail());
        chatMsgGroupBannedMember.setMemberIsLoginUser(banMessage.isMemberIsLoginUser());

        // Each of the four listed status values maps to the entity constant of the same name; any
        // other value leaves the status unset. A switch on an enum needs a non-null value. For
        // example, UNBANED_BY_OWNER becomes ChatMsgGroupBannedMember.Status.UNBANED_BY_OWNER.
        switch (banMessage.getStatus()) {
            case BANED_BY_REPORTS:
                chatMsgGroupBannedMember.setStatus(ChatMsgGroupBannedMember.Status.BANED_BY_REPORTS);
                break;
            case UNBANED_BY_SYSTEM:
                chatMsgGroupBannedMember.setStatus(ChatMsgGroupBannedMember.Status.UNBANED_BY_SYSTEM);
                break;
            case UNBANED_BY_OWNER:
                chatMsgGroupBannedMember.setStatus(ChatMsgGroupBannedMember.Status.UNBANED_BY_OWNER);
                break;
            case UNBANED_BY_VIP:
                chatMsgGroupBannedMember.setStatus(ChatMsgGroupBannedMember.Status.UNBANED_BY_VIP);
                break;
        }

        return chatMsgGroupBannedMember;
    }
}
