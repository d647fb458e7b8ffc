/*
 * An API response that also records which GroupChatType list its code, message and data belong to.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.network.ApiResponse;

public class GroupChatListResult extends ApiResponse {

    private GroupChatType type;

    /**
     * Passes code, msg and data to ApiResponse unchanged, and stores type as given, which may be
     * null.
     */
    public GroupChatListResult(int code, String msg, Object data, GroupChatType type) {
        super(code, msg, data);
        this.type = type;
    }

    public GroupChatType getType() {
        return type;
    }

    public void setType(GroupChatType type) {
        this.type = type;
    }

}
