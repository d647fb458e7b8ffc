package com.qualeto.android.model.chat.entity.chatmsg;

public class ChatMsgText extends ChatMsgItemBase {
	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
