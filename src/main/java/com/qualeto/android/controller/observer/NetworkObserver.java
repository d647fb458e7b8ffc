/*
 * Watches network-state notifications and calls onNetworkCome, which is empty by default, when the
 * event is NETWORK_COME; other codes are ignored. It uses the ObserverResult from the mimi
 * entities package, not the domain one.
 */
package com.qualeto.android.controller.observer;

import com.qualeto.android.mimi.models.entities.ObserverResult;

import java.util.Observable;
import java.util.Observer;

/**
 * 常用
 */

public class NetworkObserver implements Observer {

    @Override
    public void update(Observable observable, Object data) {
        ObserverResult result = (ObserverResult) data;
        // The raw getEvent value must be an Integer. Another type throws ClassCastException, and
        // null throws on unboxing.
        int event = (Integer) result.getEvent();
        switch (event) {
            case Event.NETWORK_COME:
                this.onNetworkCome();
                break;
        }
    }

    protected void onNetworkCome() {

    }

    public static class Event {
        /**
         * 网络出现
         */
        public static final int NETWORK_COME = 1;
    }

}
