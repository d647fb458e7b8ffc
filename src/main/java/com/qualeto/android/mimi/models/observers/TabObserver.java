/*
 * Handles tab-related ObserverResult notifications by reading the Integer event code and the
 * ApiResponse status code once and dispatching through a switch to empty protected hooks. Event 1
 * splits into cancelled (-1), success (0) and failed (any other) hooks. Event 2 reports only
 * success, so a failed hot-label load calls nothing. Any other event is logged as an error through
 * the class's SLF4J logger.
 */
package com.qualeto.android.mimi.models.observers;

import com.qualeto.android.mimi.models.entities.ObserverResult;
import com.qualeto.android.mimi.network.ApiResponse;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TabObserver implements Observer {

    private static final Logger logger = LoggerFactory.getLogger(TabObserver.class);

    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        if(data instanceof ObserverResult) {
            ObserverResult observerResult = (ObserverResult) data;
            int event = (Integer) observerResult.getEvent();
            ApiResponse result = observerResult.getResult();
            int statusCode = result.getStatusCode();
            switch (event) {
            case 2:
                if(statusCode == 0) {
                    onHotLabelsLoaded(result);
                }
                break;
            case 1:
                if(statusCode == -1) {
                    onLabelSecretsCancelled(result);
                } else if(statusCode == 0) {
                    onLabelSecretsSuccess(result);
                } else {
                    onLabelSecretsFailed(result);
                }
                break;
            // Only unknown events inside an ObserverResult are logged; payloads of other types are
            // skipped before the switch with no log entry.
            default:
                logger.error("Unsupported event for TabObserver");
                break;
            }
        }
    }

    protected void onLabelSecretsCancelled(ApiResponse result) {
    }

    protected void onLabelSecretsSuccess(ApiResponse result) {
    }

    protected void onLabelSecretsFailed(ApiResponse result) {
    }

    protected void onHotLabelsLoaded(ApiResponse result) {
    }
}
