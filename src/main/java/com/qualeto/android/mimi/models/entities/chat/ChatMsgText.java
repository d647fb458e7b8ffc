package com.qualeto.android.mimi.models.entities.chat;

public class ChatMsgText extends ChatMsgItemBase {
	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
