/*
 * Routes GroupChatResult notifications by their event (JOIN, QUIT or LOAD) and status code to
 * empty protected hooks that subclasses override as needed. Status 0 counts as success for every
 * event. Only LOAD separates -1 into onLoadError; JOIN and QUIT send every nonzero code, -1
 * included, to their failed hook.
 */
package com.qualeto.android.mimi.models.observers;

import com.qualeto.android.mimi.models.entities.chat.GroupChatResult;

import java.util.Observable;
import java.util.Observer;

public class GroupChatObserver implements Observer {
    @Override
    public void update(Observable observable, Object data) {
        // Other payload types are ignored.
        if (data instanceof GroupChatResult) {
            GroupChatResult result = (GroupChatResult) data;
            boolean success = result.getStatusCode() == 0;
            // An event value other than JOIN, QUIT or LOAD matches no case and calls no hook.
            switch (result.getEvent()) {
                case JOIN:
                    if (success) {
                        onJoined(result);
                    } else {
                        onJoinFailed(result);
                    }
                    break;
                case QUIT:
                    if (success) {
                        onQuit(result);
                    } else {
                        onQuitFailed(result);
                    }
                    break;
                case LOAD:
                    if (success) {
                        onLoadSuccess(result);
                    } else if (result.getStatusCode() == -1) {
                        onLoadError(result);
                    } else {
                        onLoadFailed(result);
                    }
                    break;
            }
        }
    }

    protected void onJoined(GroupChatResult result) {
    }

    protected void onJoinFailed(GroupChatResult result) {
    }

    protected void onQuit(GroupChatResult result) {
    }

    protected void onQuitFailed(GroupChatResult result) {
    }

    protected void onLoadError(GroupChatResult result) {
    }

    protected void onLoadSuccess(GroupChatResult result) {
    }

    protected void onLoadFailed(GroupChatResult result) {
    }
}
