/*
 * Splits NotificationResult notifications into three abstract callbacks by status code: -1 is
 * treated as cancelled, 0 as success, and any other value as failure. Other payload types passed
 * to update are ignored.
 */
package com.qualeto.android.mimi.models.observers;

import com.qualeto.android.mimi.models.entities.notification.NotificationResult;

import java.util.Observable;
import java.util.Observer;

public abstract class NotificationObserver implements Observer {
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof NotificationResult) {
            NotificationResult notificationResult = (NotificationResult) data;
            if (notificationResult.getStatusCode() == -1) {
                onCancelled(notificationResult);
            } else if (notificationResult.getStatusCode() == 0) {
                onSuccess(notificationResult);
            } else {
                onFailed(notificationResult);
            }
        }
    }

    protected abstract void onCancelled(NotificationResult result);

    protected abstract void onSuccess(NotificationResult result);

    /**
     * Reached for every code except -1 and 0, for example 500.
     */
    protected abstract void onFailed(NotificationResult result);
}
