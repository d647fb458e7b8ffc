/*
 * Holds the result of sending a message: one MobileChatUserMessage and a list of them. Both are
 * stored by reference through plain accessors.
 */
package com.qualeto.android.model.chat.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;

import java.util.List;

public class SendMessageResp {
	private MobileChatUserMessage message;
	/**
	 * Stays null until setMessages is called; nothing here links it to message.
	 */
	private List<MobileChatUserMessage> messages;

	public MobileChatUserMessage getMessage() {
		return this.message;
	}

	public void setMessage(MobileChatUserMessage message) {
		this.message = message;
	}

	public List<MobileChatUserMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<MobileChatUserMessage> messages) {
		this.messages = messages;
	}

}
