package com.qualeto.android.mimi.models.entities.chat;

/**
 * A secret shared into a chat.
 */
public class ChatMsgSecret extends ChatMsgItemBase {
	private String secretId;
	private String secretContent;
	private String secretImageUrl;

	public String getSecretId() {
		return secretId;
	}

	public void setSecretId(String secretId) {
		this.secretId = secretId;
	}

	public String getSecretContent() {
		return secretContent;
	}

	public void setSecretContent(String secretContent) {
		this.secretContent = secretContent;
	}

	public String getSecretImageUrl() {
		return secretImageUrl;
	}

	public void setSecretImageUrl(String secretImageUrl) {
		this.secretImageUrl = secretImageUrl;
	}
}
