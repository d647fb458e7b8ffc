package com.qualeto.android.mimi.models.entities.notification;

import com.qualeto.mimi.model.domain.mobile.MobileCircleChangeNotification;

import java.util.List;

/**
 * Messages about changes to one circle.
 */
public class CircleChangeNotification extends Notification {
	private String circleId;
	private List<String> messages;

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}

	public List<String> getMessages() {
		return messages;
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	/**
	 * Returns null for a null input.
	 */
	public static CircleChangeNotification parse(MobileCircleChangeNotification mobileNotification) {
		if (mobileNotification == null) {
			return null;
		}
		CircleChangeNotification notification = new CircleChangeNotification();
		notification.setRead(mobileNotification.isRead());
		notification.circleId = mobileNotification.getCircleId();
		notification.messages = mobileNotification.getMessages();
		return notification;
	}

	@Override
	public String toString() {
		return "CircleChangeNotification [circleId=" + circleId + ", messages=" + messages + "]";
	}
}
