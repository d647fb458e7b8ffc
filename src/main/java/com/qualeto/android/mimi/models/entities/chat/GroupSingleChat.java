/*
 * A single chat inside a group chat. It stores the group's chat id and an allBlocked flag, and
 * declares Java serialization itself.
 */
package com.qualeto.android.mimi.models.entities.chat;

import java.io.Serializable;

public class GroupSingleChat extends SingleChatBase implements Serializable {

    private static final long serialVersionUID = -8429655037365888283L;

    private String groupChatId;
    private boolean allBlocked;

    public GroupSingleChat() {
    }

    /**
     * Copies only the group's chat id; allBlocked is not read from the group and stays false. A
     * null groupChat throws NullPointerException.
     */
    public GroupSingleChat(GroupChat groupChat) {
        this.groupChatId = groupChat.getChatId();
    }

    public String getGroupChatId() {
        return groupChatId;
    }

    public void setGroupChatId(String groupChatId) {
        this.groupChatId = groupChatId;
    }

    public boolean isAllBlocked() {
        return allBlocked;
    }

    public void setAllBlocked(boolean allBlocked) {
        this.allBlocked = allBlocked;
    }

}
