/*
 * Concrete chat response parser that inherits parse unchanged and whose parseItem returns null for
 * any input.
 */
package com.qualeto.android.model.chat.respparser;

import com.qualeto.android.model.chat.entity.chatmsg.ChatSessionItemBase;
import com.qualeto.mimi.model.domain.mobile.MobileChat;

public class MobileSingleChatParser extends MobileChatRespParserBase {

    @Override
    protected ChatSessionItemBase parseItem(MobileChat mobileChat) {
        return null;
    }
}
