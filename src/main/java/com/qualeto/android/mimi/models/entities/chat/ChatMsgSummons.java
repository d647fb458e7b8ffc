/*
 * A text message item with an extra system content string. Because it extends ChatMsgText,
 * ChatMessage checks it inside the text branch and gives it the SUMMONS type.
 */
package com.qualeto.android.mimi.models.entities.chat;

public class ChatMsgSummons extends ChatMsgText {
	private String sysContent;

	public String getSysContent() {
		return sysContent;
	}

	public void setSysContent(String sysContent) {
		this.sysContent = sysContent;
	}
}
