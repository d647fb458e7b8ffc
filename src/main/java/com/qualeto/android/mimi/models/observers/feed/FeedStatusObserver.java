/*
 * Dispatches ObserverResult notifications for event codes 103 to 107 into twelve abstract
 * callbacks, so every subclass must implement all of them. Each event is split by the ApiResponse
 * status code: 0 is success and other codes are failure, with -1 singled out as cancellation only
 * for events 103 and 106. The cancelled callbacks take no arguments, so the response is not passed
 * on in that case. A payload that is not an ObserverResult, or any event outside 103 to 107,
 * triggers no callback.
 */
package com.qualeto.android.mimi.models.observers.feed;

import com.qualeto.android.mimi.models.entities.ObserverResult;
import com.qualeto.android.mimi.network.ApiResponse;

import java.util.Observable;
import java.util.Observer;

public abstract class FeedStatusObserver implements Observer {

    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ObserverResult) {
            ObserverResult observerResult = (ObserverResult) data;
            // The event must be an Integer; the cast throws ClassCastException for any other type.
            int event = (Integer) observerResult.getEvent();
            ApiResponse appResult = observerResult.getResult();
            if (event == 103) {
                // For example status -1 calls onSecretDetailCancelled(), 0 calls
                // onSecretDetailSuccess(appResult), and 404 calls onSecretDetailFailed(appResult).
                if (appResult.getStatusCode() == -1) {
                    onSecretDetailCancelled();
                } else if (appResult.getStatusCode() == 0) {
                    onSecretDetailSuccess(appResult);
                } else {
                    onSecretDetailFailed(appResult);
                }
            } else if (event == 104) {
                // Events 104, 105 and 107 have no cancelled branch, so -1 lands in their failed
                // callback.
                if (appResult.getStatusCode() == 0) {
                    onPageCommentsSuccess(appResult);
                } else {
                    onPageCommentsFailed(appResult);
                }
            } else if (event == 105) {
                if (appResult.getStatusCode() == 0) {
                    onCommentsSortSuccess(appResult);
                } else {
                    onCommentsSortFailed(appResult);
                }
            } else if (event == 106) {
                if (appResult.getStatusCode() == -1) {
                    onAuthorCommentsCancelled();
                } else if (appResult.getStatusCode() == 0) {
                    onAuthorCommentsSuccess(appResult);
                } else {
                    onAuthorCommentsFailed(appResult);
                }
            } else if (event == 107) {
                if (appResult.getStatusCode() == 0) {
                    onAuthorCommentsSortSuccess(appResult);
                } else {
                    onAuthorCommentsSortFailed(appResult);
                }

            }
        }
    }

    protected abstract void onSecretDetailCancelled();

    protected abstract void onSecretDetailSuccess(ApiResponse result);

    protected abstract void onAuthorCommentsCancelled();

    protected abstract void onSecretDetailFailed(ApiResponse result);

    protected abstract void onPageCommentsSuccess(ApiResponse result);

    protected abstract void onPageCommentsFailed(ApiResponse result);

    protected abstract void onCommentsSortSuccess(ApiResponse result);

    protected abstract void onCommentsSortFailed(ApiResponse result);

    protected abstract void onAuthorCommentsSuccess(ApiResponse result);

    protected abstract void onAuthorCommentsFailed(ApiResponse result);

    protected abstract void onAuthorCommentsSortSuccess(ApiResponse result);

    protected abstract void onAuthorCommentsSortFailed(ApiResponse result);
}
