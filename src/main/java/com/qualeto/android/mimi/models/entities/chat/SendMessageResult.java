package com.qualeto.android.mimi.models.entities.chat;

/**
 * Data of the event sent when a chat message has been sent (or failed): the chat it belongs to.
 */
public class SendMessageResult {
	private String chatId;

	public SendMessageResult(String chatId) {
		this.chatId = chatId;
	}

	public String getChatId() {
		return chatId;
	}
}
