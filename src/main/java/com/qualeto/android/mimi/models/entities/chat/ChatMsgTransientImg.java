package com.qualeto.android.mimi.models.entities.chat;

/**
 * An image that may be viewed once: read turns true after it has been opened.
 */
public class ChatMsgTransientImg extends ChatMsgImgBase {
	private boolean read;

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
