/*
 * Payload for a system notice that a message was retracted. It names the sender, the sender's
 * avatar and whether the sender is the logged-in user. It has no setters; the three-argument
 * constructor fills every field, while the empty one leaves null strings and false. ChatMessage
 * maps it to SYS_RETRACTED, which isUserMessage excludes.
 */
package com.qualeto.android.mimi.models.entities.chat;

public class ChatMsgSysRetracted extends ChatMsgItemBase {
    private String senderId;
    private String senderAvatar;

    private boolean senderIsLoginUser;

    public ChatMsgSysRetracted() {
    }

    public ChatMsgSysRetracted(String senderId, String senderAvatar, boolean senderIsLoginUser) {
        this.senderId = senderId;
        this.senderAvatar = senderAvatar;
        this.senderIsLoginUser = senderIsLoginUser;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public boolean isSenderIsLoginUser() {
        return senderIsLoginUser;
    }
}
