/*
 * Carries a single message and a message list side by side, and both can be read and replaced.
 * Nothing in the class keeps the single message consistent with the list.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;

import java.util.List;

/**
 * 消息发送响应
 *
 */
public class SendMessageResp {
    private MobileChatUserMessage message;
    private List<MobileChatUserMessage> messages;

    public MobileChatUserMessage getMessage() {
        return message;
    }

    public void setMessage(MobileChatUserMessage message) {
        this.message = message;
    }

    public List<MobileChatUserMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<MobileChatUserMessage> messages) {
        this.messages = messages;
    }
}
