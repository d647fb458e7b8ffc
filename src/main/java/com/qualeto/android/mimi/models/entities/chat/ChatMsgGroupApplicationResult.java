package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.models.entities.AppConfigModule.GroupChatApplicationStatus;

/**
 * The answer to an application to join a group chat.
 */
public class ChatMsgGroupApplicationResult extends ChatMsgItemBase {
	private String content;
	private GroupChatApplicationStatus status;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public GroupChatApplicationStatus getStatus() {
		return status;
	}

	public void setStatus(GroupChatApplicationStatus status) {
		this.status = status;
	}
}
