/*
 * Routes FeedResult notifications by their request event code to empty protected hooks that
 * subclasses override. Event 100 is a feed load split five ways by status code; event 101 is a
 * refresh reported only as success or failure, with no result passed on; event 102 is an update
 * delivered without any status check. Payloads of other types and unknown event codes call
 * nothing.
 */
package com.qualeto.android.mimi.models.observers.feed;

import com.qualeto.android.mimi.models.entities.secret.FeedResult;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.Observable;
import java.util.Observer;

public class FeedObserver implements Observer {
    public FeedObserver() {
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof FeedResult) {
            FeedResult result = (FeedResult) o;

            int requestEvent = result.getRequestEvent();

            if (100 == requestEvent) {
                if (result.getStatusCode() == -1) {
                    onFeedError(result);
                } else if (result.getStatusCode() == 0) {
                    onFeedSuccess(result);
                } else {
                    // Nonzero codes other than -1 are compared against two MobileErrorCode values
                    // first, so a crowd or organization split gets its own hook and only the
                    // remaining codes reach onFeedFailed.
                    if (result.getStatusCode() == MobileErrorCode.CROWD_SPLITED.getCode()) {
                        onCrowdSplit(result);
                    } else if (result.getStatusCode() == MobileErrorCode.ORGANIZATION_SPLITED.getCode()) {
                        onOrganizationSplit(result);
                    } else {
                        onFeedFailed(result);
                    }
                }
            } else if (101 == requestEvent) {
                if (result.getStatusCode() == 0) {
                    onFeedRefreshed();
                } else {
                    onFeedRefreshFailed();
                }
            } else if (102 == requestEvent) {
                onFeedUpdated(result);
            }
        }

    }

    protected void onFeedError(FeedResult result) {
    }

    protected void onFeedSuccess(FeedResult result) {
    }

    protected void onFeedFailed(FeedResult result) {
    }

    protected void onFeedRefreshed() {
    }

    protected void onFeedRefreshFailed() {
    }

    protected void onCrowdSplit(FeedResult result) {
    }

    protected void onOrganizationSplit(FeedResult result) {
    }

    protected void onFeedUpdated(FeedResult result) {
    }

}
