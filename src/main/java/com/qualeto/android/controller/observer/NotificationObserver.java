/*
 * Turns NotificationResult notifications into three abstract callbacks chosen by status code: -1
 * is start, 0 is success and any other value is error. Other payloads, null included, are ignored,
 * and each subclass must implement every callback.
 */
package com.qualeto.android.controller.observer;

import com.qualeto.android.model.domain.NotificationResult;

import java.util.Observable;
import java.util.Observer;

/**
 * Notification 的 Observer
 */
public abstract class NotificationObserver implements Observer{
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof NotificationResult) {
            NotificationResult resultObj = (NotificationResult) data;
            // Start is tested before the non-zero check, because -1 would otherwise be reported
            // through onLoadError.
            if (resultObj.getStatusCode() == -1) {
                onLoadStart(resultObj);
            } else if (resultObj.getStatusCode() != 0) {
                onLoadError(resultObj);
            } else {
                onLoadSuccess(resultObj);
            }
        }
    }

    protected abstract void onLoadStart(NotificationResult resultObj);

    protected abstract void onLoadSuccess(NotificationResult resultObj);

    protected abstract void onLoadError(NotificationResult resultObj);
}
