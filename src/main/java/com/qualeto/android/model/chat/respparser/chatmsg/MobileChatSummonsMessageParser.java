/*
 * Maps a MobileChatSummonsMessage onto a ChatMsgSummons, copying both the user content and the
 * system content.
 */
package com.qualeto.android.model.chat.respparser.chatmsg;

import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSummons;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSummonsMessage;

public class MobileChatSummonsMessageParser extends MobileChatMessageParserBase {

  @Override
  protected ChatMsgItemBase parseItem(MobileChatMessage mobileChatMessage) {
    ChatMsgSummons summonsItem = null;
    // A message of another type, or null, is logged as an error and the method returns null,
    // leaving the ChatMessage from parse without an item.
    if (!(mobileChatMessage instanceof MobileChatSummonsMessage)) {
      logger.error("mobileChatMessage is not an instance of MobileChatSummonsMessage");
    } else {
      MobileChatSummonsMessage chatMessage = (MobileChatSummonsMessage) mobileChatMessage;
      summonsItem = new ChatMsgSummons();
      summonsItem.setContent(chatMessage.getContent());
      summonsItem.setSysContent(chatMessage.getSysContent());
    }
    return summonsItem;
  }
}
