/*
 * Dispatches ObserverResult notifications whose Integer event codes 1 to 5 each select a request
 * kind, then splits each by the ApiResponse status code into success, failure and, for some
 * events, cancelled hooks. All hooks are empty protected methods, so although the class is
 * abstract a subclass need override only the ones it uses. Status 0 is success everywhere; -1 gets
 * its own cancelled hook only for events 1 and 2, while events 3, 4 and 5 send -1 to their failed
 * hook along with every other nonzero code.
 */
package com.qualeto.android.mimi.models.observers;

import com.qualeto.android.mimi.models.entities.ObserverResult;
import com.qualeto.android.mimi.network.ApiResponse;

import java.util.Observable;
import java.util.Observer;

public abstract class StatusResultObserver implements Observer {

    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        // Other payload types are skipped, but an ObserverResult whose event is not an Integer
        // throws ClassCastException at the cast below.
        if (data instanceof ObserverResult) {
            ObserverResult observerResult = (ObserverResult) data;
            int event = (Integer) observerResult.getEvent();
            ApiResponse appResult = observerResult.getResult();
            // Events outside 1 to 5 pass every branch and call nothing.
            if (event == 3) {
                if (appResult.getStatusCode() == 0) {
                    onApplyCrowdSuccess(appResult);
                } else {
                    onApplyCrowdFailed(appResult);
                }
            } else if (event == 2) {
                if (appResult.getStatusCode() == 0) {
                    onCrowdsSuccess(appResult);
                } else if (appResult.getStatusCode() == -1) {
                    // For example status -1 on event 2 calls onCrowdsCancelled, and status 7 calls
                    // onCrowdsFailed.
                    onCrowdsCancelled(appResult);
                } else {
                    onCrowdsFailed(appResult);
                }

            } else if (event == 1) {
                if (appResult.getStatusCode() == 0) {
                    onEvent1Success(appResult);
                } else if (appResult.getStatusCode() == -1) {
                    onEvent1Cancelled(appResult);
                } else {
                    onEvent1Failed(appResult);
                }

            } else if (event == 4) {
                if (appResult.getStatusCode() == 0) {
                    onCircleSplitsSuccess(appResult);
                } else {
                    onCircleSplitsFailed(appResult);
                }
            } else if (event == 5) {
                if (appResult.getStatusCode() == 0) {
                    onUserProfileSuccess(appResult);
                } else {
                    onUserProfileFailed(appResult);
                }

            }
        }
    }

    protected void onCrowdsCancelled(ApiResponse result) {
    }

    protected void onCrowdsSuccess(ApiResponse result) {
    }

    protected void onCrowdsFailed(ApiResponse result) {
    }

    protected void onEvent1Cancelled(ApiResponse result) {
    }

    protected void onEvent1Success(ApiResponse result) {
    }

    protected void onEvent1Failed(ApiResponse result) {
    }

    protected void onApplyCrowdSuccess(ApiResponse result) {
    }

    protected void onApplyCrowdFailed(ApiResponse result) {
    }

    protected void onCircleSplitsSuccess(ApiResponse result) {
    }

    protected void onCircleSplitsFailed(ApiResponse result) {
    }

    protected void onUserProfileSuccess(ApiResponse result) {
    }

    protected void onUserProfileFailed(ApiResponse result) {
    }
}
