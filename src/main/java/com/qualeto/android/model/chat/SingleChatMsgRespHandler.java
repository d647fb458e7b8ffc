/*
 * Each handler creates its own MobileChatMessageParserFactory when constructed, and declares no
 * methods.
 */
package com.qualeto.android.model.chat;

import com.qualeto.android.model.chat.respparser.chatmsg.MobileChatMessageParserFactory;

public class SingleChatMsgRespHandler {
	private MobileChatMessageParserFactory chatMessageParserFactory = new MobileChatMessageParserFactory();

}
