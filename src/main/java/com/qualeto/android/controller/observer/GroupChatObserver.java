/*
 * Splits GroupChatResult notifications first by event (JOIN, QUIT or LOAD) and then by status code
 * into empty hooks for subclasses. Join and quit have only success and error outcomes, while load
 * also has a start phase signalled by status -1. Payloads of any other type are ignored.
 */
package com.qualeto.android.controller.observer;

import com.qualeto.android.model.domain.GroupChatResult;

import java.util.Observable;
import java.util.Observer;

/**
 * 群组聊天相关的Observer
 */

public class GroupChatObserver implements Observer {

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof GroupChatResult) {
            GroupChatResult resultObj = (GroupChatResult) data;
            // Success means exactly status 0, and this flag is computed once and shared by all
            // three cases.
            boolean isSuc = (resultObj.getStatusCode() == 0);
            // The unqualified case labels make this an enum switch, so a null event throws
            // NullPointerException, and an event value without a case calls no hook.
            switch (resultObj.getEvent()) {
                case JOIN:
                    if (isSuc) {
                        onJoinGroupSuccess(resultObj);
                    } else {
                        // Join and quit have no start phase, so a status of -1 lands in their
                        // error hooks.
                        onJoinGroupError(resultObj);
                    }
                    break;
                case QUIT:
                    if (isSuc) {
                        onQuitGroupSuccess(resultObj);
                    } else {
                        onQuitGroupError(resultObj);
                    }
                    break;
                case LOAD:
                    if (isSuc) {
                        onLoadGroupChatSuccess(resultObj);
                    } else if (resultObj.getStatusCode() == -1) {
                        onLoadGroupChatStart(resultObj);
                    } else {
                        onLoadGroupChatError(resultObj);
                    }
                    break;
            }
        }
    }

    protected void onJoinGroupSuccess(GroupChatResult result) {

    }

    protected void onJoinGroupError(GroupChatResult result) {

    }

    protected void onQuitGroupSuccess(GroupChatResult result) {

    }

    protected void onQuitGroupError(GroupChatResult result) {

    }

    protected void onLoadGroupChatStart(GroupChatResult result) {

    }

    protected void onLoadGroupChatSuccess(GroupChatResult result) {


    }

    protected void onLoadGroupChatError(GroupChatResult result) {

    }
}
