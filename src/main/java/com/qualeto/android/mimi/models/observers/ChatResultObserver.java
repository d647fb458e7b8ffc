/*
 * Turns chat results into typed callbacks: update unwraps an ObserverResult, reads its Integer
 * event code and its ApiResponse, and a switch picks the hook to call and how to unpack the
 * payload. Every hook is an empty protected method, so a subclass overrides only the events it
 * needs. Payloads differ by event: a String chat id, a typed result object, or an Object array
 * read by position. Unknown codes reach the default branch and do nothing.
 */
package com.qualeto.android.mimi.models.observers;

import com.qualeto.android.mimi.models.entities.ObserverResult;
import com.qualeto.android.mimi.models.entities.chat.GroupChatDetailData;
import com.qualeto.android.mimi.models.entities.chat.SendMessageResult;
import com.qualeto.android.mimi.models.entities.chat.SingleChatDetailData;
import com.qualeto.android.mimi.network.ApiResponse;

import java.util.Observable;
import java.util.Observer;

public class ChatResultObserver implements Observer {

    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        // No instanceof check guards this cast, so data must be an ObserverResult with an Integer
        // event; anything else throws ClassCastException here or on the next line.
        ObserverResult observerResult = (ObserverResult) data;
        int event = (Integer) observerResult.getEvent();
        @SuppressWarnings("rawtypes")
        ApiResponse response = observerResult.getResult();
        switch (event) {
        case 3001:
            onGroupApplicationMessagesResult(response);
            break;
        case 7:
            onSendSummonsResult(response);
            break;
        case 2:
            // Both branches use this object, and on failure only its chat id is passed on; for
            // example status 5 calls onMessageSendFailed(chatResult.getChatId(), 5, errMsg).
            SendMessageResult chatResult = (SendMessageResult) response.getData();
            if (response.getStatusCode() == 0) {
                onMessageSent(chatResult);
            } else {
                onMessageSendFailed(chatResult.getChatId(), response.getStatusCode(), response.getErrMsg());
            }
            break;
        case 104:
            onMessageStatusUpdated((String) response.getData());
            break;
        // Events 3, 4, 3000, 5 and 6 read no payload and only call onRefresh.
        case 3:
        case 4:
        case 3000:
            onRefresh();
            break;
        case 5:
        case 6:
            onRefresh();
            break;
        case 1000:
            onSingleChatMessagesResult(response);
            break;
        case 13:
            // The array holds {String chatId, Long likeCount}; a null payload skips the callback.
            Object[] objects = (Object[]) response.getData();
            if (objects != null) {
                onNewLikeCount((String) objects[0], ((Long) objects[1]).longValue());
            }
            break;
        case 2001:
            // The payload type, not the status code, picks the branch; anything other than the two
            // detail types is cast to a String chat id and reported as a failure with the
            // response's status and error message.
            if (response.getData() instanceof GroupChatDetailData) {
                onGroupChatDetail((GroupChatDetailData) response.getData());
            } else if (response.getData() instanceof SingleChatDetailData) {
                onSingleChatDetail((SingleChatDetailData) response.getData());
            } else {
                onDetailFailed((String) response.getData(), response.getStatusCode(), response.getErrMsg());
            }
            break;
        case 2002:
            // The payload is {String, Integer}. The new-messages hook runs before onRefresh, so a
            // refresh already sees the updated count.
            Object[] objects2 = (Object[]) response.getData();
            onNewMessagesLoaded((String) objects2[0], ((Integer) objects2[1]).intValue());
            onRefresh();
            break;
        case 8:
            // The payload is {String, Integer}, for example {"c1", 3} gives onReceivedSummons("c1",
            // 3).
            onReceivedSummons((String) ((Object[]) response.getData())[0],
                    ((Integer) ((Object[]) response.getData())[1]).intValue());
            break;
        case 2000:
            // The array holds {String, Integer, Boolean}; isSucceeded comes only from status code
            // 0, so a nonzero status still calls onMoreMessagesLoaded, with false and the array
            // values.
            Object[] data2 = (Object[]) response.getData();
            onMoreMessagesLoaded(response.getStatusCode() == 0, (String) data2[0], ((Integer) data2[1]).intValue(),
                    ((Boolean) data2[2]).booleanValue());
            break;
        case 10:
            onMessageReceived((String) response.getData());
            break;
        case 11:
            onReadStateReceived((String) response.getData());
            break;
        case 12:
            // The array holds {String chatId, String messageId, Long likeCount}, read in that
            // order.
            Object[] objects3 = (Object[]) response.getData();
            onMessageLiked((String) objects3[0], (String) objects3[1], ((Long) objects3[2]).longValue());
            break;
        case 1: {
            onInputting((String) response.getData());
            break;
        }
        default:
            break;
        }
    }

    protected void onInputting(String chatId) {
    }

    protected void onMessageSent(SendMessageResult result) {
    }

    protected void onMessageSendFailed(String chatId, int statusCode, String errMsg) {
    }

    protected void onRefresh() {
    }

    /**
     * This hook and the other two ApiResponse hooks receive the response unchecked, so an override
     * must test the status code itself.
     */
    protected void onSendSummonsResult(ApiResponse result) {
    }

    protected void onReceivedSummons(String chatId, int memberCount) {
    }

    protected void onMessageReceived(String chatId) {
    }

    protected void onReadStateReceived(String chatId) {
    }

    protected void onMessageLiked(String chatId, String messageId, long likeCount) {
    }

    protected void onNewLikeCount(String chatId, long newLikeCount) {
    }

    protected void onMessageStatusUpdated(String chatId) {
    }

    protected void onSingleChatMessagesResult(ApiResponse result) {
    }

    protected void onSingleChatDetail(SingleChatDetailData detailData) {
    }

    protected void onGroupChatDetail(GroupChatDetailData groupChatDetailData) {
    }

    protected void onDetailFailed(String chatId, int statusCode, String errMsg) {
    }

    protected void onNewMessagesLoaded(String chatId, int newMessageCount) {
    }

    protected void onMoreMessagesLoaded(boolean isSucceeded, String chatId, int loadedCount, boolean allLoaded) {
    }

    protected void onGroupApplicationMessagesResult(ApiResponse result) {
    }


}
