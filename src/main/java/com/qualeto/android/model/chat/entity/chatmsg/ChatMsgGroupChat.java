package com.qualeto.android.model.chat.entity.chatmsg;

/**
 * A group chat shared into a chat: chatId is the shared group's id.
 */
public class ChatMsgGroupChat extends ChatMsgItemBase {
	private String chatId;
	private String chatName;
	private String description;
	private String imageUrl;

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getChatName() {
		return chatName;
	}

	public void setChatName(String chatName) {
		this.chatName = chatName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
