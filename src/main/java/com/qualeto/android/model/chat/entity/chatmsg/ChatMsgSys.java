package com.qualeto.android.model.chat.entity.chatmsg;

/**
 * A line from the system shown in the chat.
 */
public class ChatMsgSys extends ChatMsgItemBase {
	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
