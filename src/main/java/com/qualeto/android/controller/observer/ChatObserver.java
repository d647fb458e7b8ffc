/*
 * Dispatches chat events from a java.util.Observable to hooks that subclasses can override. Each
 * notification carries an Event code and a Result. The Result's data holds a payload that depends
 * on the event: a chat id String, a SendMessageResult, or an Object array that packs several
 * values in a fixed order. update unpacks that payload into typed arguments and calls the matching
 * hook, so subclasses override only the events they care about.
 */
package com.qualeto.android.controller.observer;

import com.qualeto.android.model.domain.LoadChatResult;
import com.qualeto.android.model.domain.ObserverResult;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.model.domain.SendMessageResult;

import java.util.Observable;
import java.util.Observer;

/**
 * 聊天的Observer
 */

public class ChatObserver implements Observer {

    @Override
    public void update(Observable observable, Object data) {
        // The sender must pass an ObserverResult. Any other type throws ClassCastException here,
        // and a null payload throws at the next line.
        ObserverResult<Integer, Result> result = (ObserverResult<Integer, Result>) data;
        // The Integer event is unboxed to int, so a null event code throws NullPointerException.
        int event = result.getEvent();
        Result resultObj = result.getResult();
        // An event code with no case falls through the switch and calls no hook.
        switch (event) {
            case Event.INPUTTING:
                String chatId = (String) resultObj.getData();
                this.onInputting(chatId);
                break;
            case Event.SEND_MESSAGE:
                SendMessageResult chatResult = (SendMessageResult) resultObj.getData();
                // Only status 0 counts as sent. Every other code goes to the error hook, and the
                // chat id comes from the same SendMessageResult, so the sender must attach it on
                // failure too.
                if (resultObj.getStatusCode() == 0) {
                    this.onSendMessageSuc(chatResult);
                } else {
                    this.onSendMessageError(chatResult.getChatId(), resultObj.getStatusCode(), resultObj.getErrMsg());
                }
                break;
            // LOAD_CHAT_PREVIEWS, LOAD_CHAT_PREVIEW and UPDATE_PREVIEWS all end in the same
            // onUpdateChatPreviews hook.
            case Event.LOAD_CHAT_PREVIEWS:
                this.onUpdateChatPreviews();
                break;
            case Event.LOAD_CHAT_PREVIEW:
            case Event.UPDATE_PREVIEWS:
                this.onUpdateChatPreviews();
                break;
            case Event.SEND_SUMMONS:
                this.onSendSummons(resultObj);
                break;
            case Event.RECV_SUMMONS:
                Object[] summonsObj = (Object[]) resultObj.getData();
                // The data is an array laid out as {chatId String, count Integer}. The Integer is
                // unboxed into the int parameter, so {"c1", 3} calls onReceivedSummons("c1", 3),
                // and a null count would throw.
                this.onReceivedSummons((String) summonsObj[0], (Integer) summonsObj[1]);
                break;
            case Event.RECV_MESSAGE:
                chatId = (String) resultObj.getData();
                this.onReceivedMsg(chatId);
                break;
            case Event.RECV_READ_STATE:
                chatId = (String) resultObj.getData();
                this.onReceivedReadState(chatId);
                break;
            case Event.RECV_MESSAGE_LIKED:
                Object[] msgLikedObj = (Object[]) resultObj.getData();
                // The array layout is {chatId, messageId, Long likeCount}, and the Long is unboxed
                // into the long parameter.
                onReceivedMessageLiked((String) msgLikedObj[0], (String) msgLikedObj[1], (Long) msgLikedObj[2]);
                break;
            case Event.RECV_MESSAGE_LIKE_COUNT:
                Object[] msgLikeCountObj = (Object[]) resultObj.getData();
                // Only this array payload is null-checked, so a like-count event with no data
                // calls no hook.
                if (msgLikeCountObj != null) {
                    onReceivedMessageLikeCount((String) msgLikeCountObj[0], (Long) msgLikeCountObj[1]);
                }
                break;
            case Event.RELOAD_GROUP_CHAT_MESSAGE:
                // The message-list load events pass the whole Result on, so the hook can read the
                // status code and error message as well as the data.
                onReloadGroupChatMessage(resultObj);
                break;
            case Event.LOADHISTORY_GROUP_CHAT_MESSAGE:
                onLoadHistoryGroupChatMessage(resultObj);
                break;
            case Event.LOADMORE_GROUP_CHAT_MESSAGE:
                onLoadMoreGroupChatMessage(resultObj);
                break;
            case Event.LOADHISTORY_GROUP_CHAT_MESSAGE_FROM_DB:
                Object[] messageobj = (Object[]) resultObj.getData();
                // The array layout is {chatId String, Integer count}, and the count is unboxed to
                // int.
                onLoadHistoryGroupChatMessageFromDb((String) messageobj[0], (Integer) messageobj[1]);
                break;
            case Event.RELOAD_SINGLE_CHAT_MESSAGE:
                onReloadSingleChatMessage(resultObj);
                break;
            case Event.LOADMORE_SINGLE_CHAT_MESSAGE:
                onLoadMoreSingleChatMessage(resultObj);
                break;
        }
    }

    /**
     * Every hook in this class has an empty body, so any event whose hook is not overridden is
     * dropped without effect.
     */
    protected void onInputting(String chatId) {

    }

    protected void onMessageCome(String chatId) {

    }

    protected void onSendMessageSuc(SendMessageResult chatResult) {

    }

    protected void onSendMessageError(String chatId, int statusCode, String errMsg) {

    }

    protected void onLoadChatPreviewsSuc(LoadChatResult loadChatResult) {

    }

    protected void onLoadChatPreviewsError(int statusCode, String errMsg) {

    }

    protected void onUpdateChatPreviews() {

    }

    protected void onSendSummons(Result result) {

    }

    protected void onReceivedSummons(String chatId, int messageCount) {

    }

    protected void onReceivedMsg(String chatId) {

    }

    protected void onReceivedReadState(String chatId) {

    }

    protected void onReceivedMessageLiked(String chatId, String messageId, long likeCount) {

    }

    protected void onReceivedMessageLikeCount(String chatId, long likeCount) {

    }

    protected void onReloadGroupChatMessage(Result data) {

    }

    protected void onLoadHistoryGroupChatMessage(Result data) {

    }

    protected void onLoadHistoryGroupChatMessageFromDb(String chatId, int count) {

    }

    protected void onLoadMoreGroupChatMessage(Result data) {

    }

    protected void onReloadSingleChatMessage(Result data) {

    }

    protected void onLoadMoreSingleChatMessage(Result data) {

    }

    /**
     * The int codes are matched in update's switch, so the sender and this class must use the same
     * values, and each value must stay distinct for its case label to compile. Live chat events
     * use small numbers, group-chat message loads use the 100s and one-to-one loads use the 1000s.
     */
    public static class Event {
        /**
         * 输入
         */
        public static final int INPUTTING = 1;
        /**
         * 发送消息
         */
        public static final int SEND_MESSAGE = 2;
        /**
         * 加载聊天列表
         */
        public static final int LOAD_CHAT_PREVIEWS = 3;
        /**
         * 加载一条聊天列表item
         */
        public static final int LOAD_CHAT_PREVIEW = 6;
        /**
         * 某一条聊天更新
         */
        public static final int UPDATE_PREVIEWS = 5;
        /**
         * 发送召集令
         */
        public static final int SEND_SUMMONS = 7;
        /**
         * 接收召集令
         */
        public static final int RECV_SUMMONS = 8;
        /**
         * 接收到消息
         */
        public static final int RECV_MESSAGE = 10;
        /**
         * 接收到已读状态
         */
        public static final int RECV_READ_STATE = 11;
        /**
         * 点赞
         */
        public static final int RECV_MESSAGE_LIKED = 12;
        /**
         * 点赞数
         */
        public static final int RECV_MESSAGE_LIKE_COUNT = 13;
        /**
         * 重新加载群聊消息
         */
        public static final int RELOAD_GROUP_CHAT_MESSAGE = 100;
        /**
         * 加载群聊历史记录
         */
        public static final int LOADHISTORY_GROUP_CHAT_MESSAGE = 101;
        /**
         * 加载更多群聊记录
         */
        public static final int LOADMORE_GROUP_CHAT_MESSAGE = 102;

        /***
         * 加载本地群聊历史记录
         */
        public static final int LOADHISTORY_GROUP_CHAT_MESSAGE_FROM_DB = 103;
        /**
         * 重新加载一对一聊天记录
         */
        public static final int RELOAD_SINGLE_CHAT_MESSAGE = 1000;
        /**
         * 加载更多某个一对一聊天记录
         */
        public static final int LOADMORE_SINGLE_CHAT_MESSAGE = 1001;
    }
}
