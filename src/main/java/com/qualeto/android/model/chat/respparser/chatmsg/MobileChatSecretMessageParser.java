/*
 * Maps a MobileChatSecretMessage onto a ChatMsgSecret, copying its content, id and image URL.
 */
package com.qualeto.android.model.chat.respparser.chatmsg;

import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSecret;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSecretMessage;

public class MobileChatSecretMessageParser extends MobileChatMessageParserBase {
  @Override
  protected ChatMsgItemBase parseItem(final MobileChatMessage mobileChatMessage) {
    final ChatMsgSecret msgSecret = new ChatMsgSecret();
    // Unlike most sibling parsers there is no instanceof check, so a message of another type
    // throws ClassCastException here instead of giving a null item.
    MobileChatSecretMessage chatMessage = (MobileChatSecretMessage) mobileChatMessage;
    msgSecret.setSecretContent(chatMessage.getSecretContent());
    msgSecret.setSecretId(chatMessage.getSecretId());
    msgSecret.setSecretImageUrl(chatMessage.getSecretImageUrl());
    return msgSecret;
  }
}
