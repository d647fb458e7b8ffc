/*
 * Serializable chat base. It holds the chat id, the id up to which messages count as read, and the
 * logged-in user's id and avatar. The fields are plain get/set values, and JSON conversion comes
 * from ChatItemBase.
 */
package com.qualeto.android.mimi.models.entities.chat;

import java.io.Serializable;

public class ChatBase extends ChatItemBase implements Serializable {

	private static final long serialVersionUID = 8564509573545941154L;

	private String chatId;

	/**
	 * No logic here compares or advances this id; it is stored and returned exactly as given.
	 */
	private String maxAsReadId;

	private String loginUserId;

	private String loginUserAvatar;

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getMaxAsReadId() {
		return maxAsReadId;
	}

	public void setMaxAsReadId(String maxAsReadId) {
		this.maxAsReadId = maxAsReadId;
	}

	public String getLoginUserId() {
		return loginUserId;
	}

	public void setLoginUserId(String loginUserId) {
		this.loginUserId = loginUserId;
	}

	public String getLoginUserAvatar() {
		return loginUserAvatar;
	}

	public void setLoginUserAvatar(String loginUserAvatar) {
		this.loginUserAvatar = loginUserAvatar;
	}
}
