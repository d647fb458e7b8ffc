/*
 * Carries one push notification's text, notification id, chat id and push type, along with the
 * Intent to fire when it is tapped. All five values are set in the constructor and only read
 * afterwards.
 */
package com.qualeto.android.model.domain;

import android.content.Intent;

import java.io.Serializable;

/**
 * 推送详情
 *
 */
public class PushNotification implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java serialization from computing one from the class shape,
     * so edits to the class do not by themselves change the stream id.
     */
    private static final long serialVersionUID = -6607913220388762338L;
    private String message;
    private int notificationId;
    private String chatId;
    private PushType pushType;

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
