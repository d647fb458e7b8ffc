/*
 * A chat preview with one extra flag about notifying new messages. Every other argument goes
 * unchanged to MobileChatPreview, whose toString is nested in this class's output.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;
import java.util.List;

public class MobileGroupApplicationPreview extends MobileChatPreview {
	private boolean notifyNewMessage;
	
	MobileGroupApplicationPreview() {
		
	}

	public MobileGroupApplicationPreview(MobileChat chat,
			MobileChatMessage lastMessage, long unreadCount,
			List<MobileChatMessage> missedMessages, boolean starred, Date lastMessageTime, boolean notifyNewMessage) {
		super(chat, lastMessage, unreadCount, missedMessages, starred, lastMessageTime);
		this.notifyNewMessage = notifyNewMessage;
	}
	
	/**
	 * Uses a get prefix for a boolean, whereas the aggregate preview names its matching getter
	 * isNotifyNewMessage.
	 */
	public boolean getNotifyNewMessage() {
		return notifyNewMessage;
	}

	@Override
	public String toString() {
		return "MobileGroupApplicationPreview [notifyNewMessage="
				+ notifyNewMessage + ", MobileChatPreview=" + super.toString()
				+ "]";
	}
	
	
}
