/*
 * Immutable, serializable value holding one push notification's message, notification id, chat id,
 * PushType and Intent. The constructor sets every field once, and getters only read them back,
 * with no validation or null checks.
 */
package com.qualeto.android.mimi.models.entities.push;

import android.content.Intent;

import java.io.Serializable;

public class PushNotification implements Serializable{
	private static final long serialVersionUID = -6607913220388762338L;

	private String message;
	private int notificationId;
	private String chatId;
	private PushType pushType;
	/**
	 * The Intent is stored and returned as the same reference, with no copy made.
	 */
	private Intent notifyIntent;

	public PushNotification(String message, int notificationId, String chatId, PushType pushType, Intent notifyIntent) {
		this.message = message;
		this.notificationId = notificationId;
		this.chatId = chatId;
		this.pushType = pushType;
		this.notifyIntent = notifyIntent;
	}

	public String getMessage() {
		return message;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public String getChatId() {
		return chatId;
	}

	public PushType getPushType() {
		return pushType;
	}

	public Intent getNotifyIntent() {
		return notifyIntent;
	}
}
