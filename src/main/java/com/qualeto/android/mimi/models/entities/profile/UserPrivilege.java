/*
 * Holds a user's privilege level and four permission flags: comment, create secret, create group
 * chat and send chat message. parseUserPrivilege copies them from a MobileUserPrivilege and
 * returns null when given null.
 */
package com.qualeto.android.mimi.models.entities.profile;

import com.qualeto.mimi.model.domain.mobile.MobileUserPrivilege;

public class UserPrivilege {
    private String level;
    private boolean canComment;
    private boolean canCreateSecret;
    private boolean canCreateGroupChat;
    private boolean canSendChatMessage;

    /**
     * Package-private, so code outside this package gets instances through parseUserPrivilege.
     */
    UserPrivilege() {
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public boolean isCanComment() {
        return canComment;
    }

    public void setCanComment(boolean canComment) {
        this.canComment = canComment;
    }

    public boolean isCanCreateSecret() {
        return canCreateSecret;
    }

    public void setCanCreateSecret(boolean canCreateSecret) {
        this.canCreateSecret = canCreateSecret;
    }

    public boolean isCanCreateGroupChat() {
        return canCreateGroupChat;
    }

    public void setCanCreateGroupChat(boolean canCreateGroupChat) {
        this.canCreateGroupChat = canCreateGroupChat;
    }

    public boolean isCanSendChatMessage() {
        return canSendChatMessage;
    }

    public void setCanSendChatMessage(boolean canSendChatMessage) {
        this.canSendChatMessage = canSendChatMessage;
    }

    public static UserPrivilege parseUserPrivilege(MobileUserPrivilege mobileUserPrivilege) {
        if (mobileUserPrivilege == null) {
            return null;
        }
        UserPrivilege userPrivilege = new UserPrivilege();
        // The level string comes from the source's description, not from a field named level.
        userPrivilege.setLevel(mobileUserPrivilege.getDescription());
        // Each flag is copied by calling the matching can... method on the source. The order of
        // these setter calls does not matter, because each one sets a separate field.
        userPrivilege.setCanComment(mobileUserPrivilege.canComment());
        userPrivilege.setCanCreateGroupChat(mobileUserPrivilege.canCreateGroupChat());
        userPrivilege.setCanCreateSecret(mobileUserPrivilege.canCreateSecret());
        userPrivilege.setCanSendChatMessage(mobileUserPrivilege.canSendChatMessage());
        return userPrivilege;
    }
}
