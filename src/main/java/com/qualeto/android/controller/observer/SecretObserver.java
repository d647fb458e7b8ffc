/*
 * Dispatches post results, wrapped in an ObserverResult, by event code to abstract callbacks that
 * every subclass must implement. LOAD_SECRET_DETAIL has three phases: -1 is start, 0 is success
 * and anything else is error. The comment-loading events and SEND_COMMENT have only a success
 * outcome at 0 and an error outcome. For SEND_COMMENT the SendCommnetResult payload is unwrapped
 * before the callback. Event codes with no branch and payloads that are not an ObserverResult are
 * ignored.
 */
package com.qualeto.android.controller.observer;

import com.qualeto.android.model.domain.ObserverResult;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.model.domain.SendCommnetResult;

import java.util.Observable;
import java.util.Observer;

/**
 * 帖子
 */

public abstract class SecretObserver implements Observer {
    /**
     * These int codes are compared in update and must match what the sender puts into
     * ObserverResult. Keep them distinct, because the if-else chain takes the first match.
     */
    public static class Event {
        /**
         * 打开帖子
         */
        public static final int LOAD_SECRET_DETAIL = 1;
        /**
         * 加载更多评论
         */
        public static final int LOAD_MORE_COMMENTS = 2;
        /**
         * 根据评论类型加载更多评论
         */
        public static final int LOAD_MORE_COMMENTS_BY_SORT = 3;
        /**
         * 发送评论
         */
        public static final int SEND_COMMENT = 4;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ObserverResult) {
            ObserverResult<Integer, Result> result = (ObserverResult<Integer, Result>) data;
            // The Integer event is unboxed to int, so an ObserverResult with a null event throws
            // here.
            int event = result.getEvent();
            Result resultObj = result.getResult();
            if (event == Event.LOAD_SECRET_DETAIL) {
                if (resultObj.getStatusCode() == -1) {
                    this.onLoadStart(resultObj);
                } else if (resultObj.getStatusCode() == 0) {
                    this.onLoadSuccess(resultObj);
                } else {
                    this.onLoadError(resultObj);
                }
            } else if (event == Event.LOAD_MORE_COMMENTS) {
                // The comment-loading branches have no start phase, so a -1 status reaches
                // onLoadCommentError or onLoadSortError.
                if (resultObj.getStatusCode() == 0) {
                    this.onLoadCommentSuccess(resultObj);
                } else {
                    this.onLoadCommentError(resultObj);
                }
            } else if (event == Event.LOAD_MORE_COMMENTS_BY_SORT) {
                if (resultObj.getStatusCode() == 0) {
                    this.onLoadSortSuccess(resultObj);
                } else {
                    this.onLoadSortError(resultObj);
                }
            } else if (event == Event.SEND_COMMENT) {
                if (resultObj.getStatusCode() == 0) {
                    this.onSendCommentSuccess((SendCommnetResult) resultObj.getData());
                } else {
                    // The failure path also casts the data to SendCommnetResult, so an error
                    // result must carry that type or null. The callback gets the status and
                    // message along with whatever partial payload the sender attached.
                    this.onSendCommentError(resultObj.getStatusCode(), resultObj.getErrMsg(), (SendCommnetResult) resultObj.getData());
                }
            }
        }
    }

    protected abstract void onSendCommentSuccess(SendCommnetResult result);

    protected abstract void onSendCommentError(int statusCode, String msg, SendCommnetResult result);

    protected abstract void onLoadSortSuccess(Result result);

    protected abstract void onLoadSortError(Result result);

    protected abstract void onLoadStart(Result result);

    protected abstract void onLoadSuccess(Result result);

    protected abstract void onLoadError(Result result);

    protected abstract void onLoadCommentSuccess(Result result);

    protected abstract void onLoadCommentError(Result result);
}
