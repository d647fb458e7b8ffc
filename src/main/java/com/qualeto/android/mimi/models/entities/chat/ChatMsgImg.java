/*
 * Image message item with no state of its own; its fields come from ChatMsgImgBase, and
 * ChatMessage maps it to the IMAGE type.
 */
package com.qualeto.android.mimi.models.entities.chat;

public class ChatMsgImg extends ChatMsgImgBase {

	public ChatMsgImg() {
		super();
	}

}
