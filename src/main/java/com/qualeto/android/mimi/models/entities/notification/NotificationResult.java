/*
 * An API response that carries, besides the code and message passed up to ApiResponse, a list of
 * notification models and a NotificationHandler event.
 */
package com.qualeto.android.mimi.models.entities.notification;

import com.qualeto.android.mimi.api.NotificationHandler;
import com.qualeto.android.mimi.network.ApiResponse;

import java.util.List;

public class NotificationResult extends ApiResponse {
	private List<Notification> notifications;
	private NotificationHandler.NotificationEvent notificationEvent;

	/**
	 * Both references are stored as given: the list is not copied, and null is accepted.
	 */
	public NotificationResult(int code, String message,
			List<Notification> notifications, NotificationHandler.NotificationEvent notificationEvent) {
		super(code, message);
		this.notifications = notifications;
		this.notificationEvent = notificationEvent;
	}

	public List<Notification> getNotifications() {
		return notifications;
	}

	public NotificationHandler.NotificationEvent getNotificationEvent() {
		return notificationEvent;
	}

}
