/*
 * Group chat message that also carries shared content text. The constructor passes the message
 * fields to MobileChatGroupChatMessage and keeps only sharedContent here, which stays changeable
 * through its setter.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatGroupChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.util.Date;

public class ChatShareGroupChatMessage extends MobileChatGroupChatMessage {
    /**
     * Fixes the serialization version, so serialized instances can be read back only while this
     * number stays the same.
     */
    private static final long serialVersionUID = -937555348377329523L;

    private String sharedContent;

    public ChatShareGroupChatMessage(String id, MobileScopedUser sender, Date createTime,
                                     boolean systemMessage, String messageTitle, String groupChatId,
                                     String subject, String groupChatDescription, String messageImage,
                                     String localId, String sharedContent) {
        // The last superclass argument is always false for shared messages.
        super(id, sender, createTime, systemMessage, localId, groupChatId, subject, groupChatDescription, messageImage, false);
        this.sharedContent = sharedContent;
    }

    public String getSharedContent() {
        return sharedContent;
    }

    public void setSharedContent(String sharedContent) {
        this.sharedContent = sharedContent;
    }
}
