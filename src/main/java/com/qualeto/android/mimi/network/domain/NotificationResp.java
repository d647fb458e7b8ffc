/*
 * The list is typed by the abstract notification class, so its elements can be any of its
 * subclasses.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.AbstractMobileNotification;

import java.util.List;

public class NotificationResp {
    private List<AbstractMobileNotification> notifications;

    public List<AbstractMobileNotification> getNotifications() {
        return notifications;
    }
}
