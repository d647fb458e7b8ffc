/*
 * Represents a system chat message reporting that a message was retracted. It names the sender and
 * records whether the sender is the logged-in user, while the message key and time go to the
 * parent message class.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatSysRetractedMessage extends MobileChatMessage {
    private MobileScopedUser sender;
    private boolean senderIsLoginUser;

    MobileChatSysRetractedMessage() {}

    public MobileChatSysRetractedMessage(String messageKey, MobileScopedUser sender, Date createTime, boolean senderIsLoginUser) {
        super(messageKey, createTime);
        this.sender = sender;
        this.senderIsLoginUser = senderIsLoginUser;
    }

    public MobileScopedUser getSender() {
        return sender;
    }

    public boolean isSenderIsLoginUser() {
        return senderIsLoginUser;
    }

    @Override
    public String toString() {
        return "MobileSysRetractedChatMessage [sender=" + sender + ", senderIsLoginUser=" + senderIsLoginUser + ",super="+super.toString()+ "]";
    }
}
