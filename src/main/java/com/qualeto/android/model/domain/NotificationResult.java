/*
 * Extends Result with a list of notifications and the notification event that produced them. It
 * passes only the status and message up to Result, so Result's data stays null.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.controller.manager.NotificationManager;
import com.qualeto.android.model.entity.Notification;

import java.util.List;

public class NotificationResult extends Result {
	private List<Notification> notifications;
	private NotificationManager.NotificationEvent notificationEvent;
	
	
	/**
	 * The notifications list is kept by reference and there are no setters; both values are fixed
	 * at construction.
	 */
	public NotificationResult(int statusCode, String errMsg,
			List<Notification> notifications,NotificationManager.NotificationEvent notificationEvent) {
		super(statusCode, errMsg);
		this.notifications = notifications;
		this.notificationEvent=notificationEvent;
	}


	public List<Notification> getNotifications() {
		return notifications;
	}


	public NotificationManager.NotificationEvent getNotificationEvent() {
		return notificationEvent;
	}

}
