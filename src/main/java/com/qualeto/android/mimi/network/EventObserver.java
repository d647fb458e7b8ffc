package com.qualeto.android.mimi.network;

import com.qualeto.android.mimi.models.entities.ObserverResult;

import java.util.Observable;
import java.util.Observer;

/**
 * Base observer whose subclasses override onNetworkEvent. Event 1 is the connectivity event, and
 * all other events are ignored.
 */
public class EventObserver implements Observer {
    @Override
    public void update(Observable observable, Object data) {
        // The data must be an ObserverResult whose event is an Integer, or these casts throw.
        ObserverResult result = (ObserverResult)data;
        switch ((Integer)result.getEvent()) {
            case 1:
                onNetworkEvent();
                break;
            default:
                break;
        }
    }

    protected void onNetworkEvent() {

    }

}
