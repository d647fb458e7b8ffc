/*
 * Turns FeedResult notifications into three abstract callbacks chosen by status code: -1 is start,
 * 0 is success and any other value is error. Other payloads, null included, are ignored, and a
 * subclass must implement all three callbacks.
 */
package com.qualeto.android.controller.observer;

import com.qualeto.android.model.domain.FeedResult;

import java.util.Observable;
import java.util.Observer;

/**
 * 信息流的Observer
 */

public abstract class FeedObserver implements Observer {

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof FeedResult) {
            FeedResult resultObj = (FeedResult) data;
            if (resultObj.getStatusCode() == -1) {
                onLoadStart(resultObj);
            } else if (resultObj.getStatusCode() != 0) {
                onLoadError(resultObj);
            } else {
                onLoadSuccess(resultObj);
            }
        }
    }

    protected abstract void onLoadStart(FeedResult resultObj);

    protected abstract void onLoadSuccess(FeedResult resultObj);

    protected abstract void onLoadError(FeedResult resultObj);

}
