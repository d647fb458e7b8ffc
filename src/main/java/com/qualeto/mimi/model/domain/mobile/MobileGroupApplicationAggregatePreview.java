/*
 * A preview that pairs the latest message with a new-message notification flag, passing the unread
 * count and that message's time up to the preview base.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileGroupApplicationAggregatePreview extends MobilePreview{
	private MobileChatMessage lastMessage;
	private boolean notifyNewMessage;
	
	MobileGroupApplicationAggregatePreview() {

	}

	public MobileGroupApplicationAggregatePreview(MobileChatMessage lastMessage, boolean notifyNewMessage, long unreadCount) {
		// lastMessage must be non-null: its time is read before the field is stored, so null
		// throws NullPointerException.
		super(unreadCount, lastMessage.getTime());
		this.lastMessage = lastMessage;
		this.notifyNewMessage = notifyNewMessage;
	}

	public MobileChatMessage getLastMessage() {
		return lastMessage;
	}

	public boolean isNotifyNewMessage() {
		return notifyNewMessage;
	}

	@Override
	public String toString() {
		return "MobileGroupApplicationAggregatePreview [lastMessage="
				+ lastMessage + ", notifyNewMessage=" + notifyNewMessage
				+ ", super=" + super.toString() + "]";
	}
	
}
