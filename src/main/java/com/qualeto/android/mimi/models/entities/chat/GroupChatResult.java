/*
 * An API response for a group chat action that adds the chat id and the event (JOIN, QUIT or LOAD)
 * it answers.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.network.ApiResponse;

public class GroupChatResult extends ApiResponse {

    private GroupChatEvent event;
    /**
     * Set only by the constructors, because unlike event it has no setter.
     */
    private String chatId;

    public GroupChatResult(int code, String msg, String chatId, GroupChatEvent event) {
        // Shorthand for results without a payload: it delegates with data set to null.
        this(code, msg, null, chatId, event);
    }

    public GroupChatResult(int code, String msg, Object data, String chatId, GroupChatEvent event) {
        super(code, msg, data);
        this.event = event;
        this.chatId = chatId;
    }

    public GroupChatEvent getEvent() {
        return event;
    }

    public void setEvent(GroupChatEvent event) {
        this.event = event;
    }

    public String getChatId() {
        return chatId;
    }

    public enum GroupChatEvent {
        JOIN, QUIT, LOAD
    }

}
