/*
 * Represents a user chat message that shares a group chat. It carries the group's id, name,
 * description and image URL, while the sender details are handled by the parent user-message
 * class.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatGroupChatMessage extends MobileChatUserMessage {
    private String groupChatId;
    private String groupChatName;
    private String groupChatDescription;
    private String imageUrl;

    MobileChatGroupChatMessage() {}

    public MobileChatGroupChatMessage(String id, MobileScopedUser user, Date date, boolean fromLoginUser, String localId, String groupChatId, String groupChatName, String groupChatDescription, String imageUrl, boolean vip) {
        // The first six arguments go to the parent; the four group fields are stored only here and
        // are not included in the inherited equals or hashCode.
        super(id, user, date, fromLoginUser, localId, vip);
        this.groupChatId = groupChatId;
        this.groupChatName = groupChatName;
        this.groupChatDescription = groupChatDescription;
        this.imageUrl = imageUrl;
    }

    public String getGroupChatId() {
        return groupChatId;
    }

    public String getGroupChatName() {
        return groupChatName;
    }

    public String getGroupChatDescription() {
        return groupChatDescription;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        return "MobileChatShareGroupChatMessage [groupChatId=" + groupChatId + ", groupChatName=" + groupChatName + ", groupChatDescription=" + groupChatDescription + ", imageUrl=" + imageUrl + "]";
    }
}
