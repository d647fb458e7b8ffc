/*
 * Maps a MobileChatGroupMemberMessage, a member event inside a group chat, onto a
 * ChatMsgGroupMember item; a message of the wrong type is logged and yields null.
 */
package com.qualeto.android.model.chat.respparser.chatmsg;

import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgGroupMember;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.mimi.model.domain.mobile.MobileChatGroupMemberMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;

/** 群聊中成员的信息， 例如转群主， 提出等 */
public class MobileChatGroupMemberMessageParser extends MobileChatMessageParserBase {

  @Override
  protected ChatMsgItemBase parseItem(final MobileChatMessage mobileChatMessage) {
    ChatMsgGroupMember groupMember = null;
    if (!(mobileChatMessage instanceof MobileChatGroupMemberMessage)) {
      logger.error("mobileChatMessage is not an instance of MobileChatGroupMemberMessage");
    } else {
      groupMember = new ChatMsgGroupMember();
      MobileChatGroupMemberMessage chatMessage = (MobileChatGroupMemberMessage) mobileChatMessage;
      // Avatar and id come from the nested member only when it is present. The status is copied
      // either way, so an item can carry a status with no member id.
      if (chatMessage.getMember() != null) {
        groupMember.setMemberAvatar(chatMessage.getMember().getAvatar());
        groupMember.setMemberId(chatMessage.getMember().getId());
      }
      groupMember.setMemberStatus(chatMessage.getStatus());

    }
    return groupMember;
  }
}
