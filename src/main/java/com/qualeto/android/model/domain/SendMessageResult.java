/*
 * Carries the result of sending a chat message: the chat id, the one MobileChatUserMessage that
 * was sent and a list of messages. All three are stored as given and can be replaced through
 * setters.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;

import java.util.List;

public class SendMessageResult {
    private String chatId;
    private MobileChatUserMessage message;
    private List<MobileChatUserMessage> messsages;

    /**
     * The list reference itself is stored, so later changes to the caller's list show through
     * getMesssages.
     */
    public SendMessageResult(String chatId, MobileChatUserMessage message, List<MobileChatUserMessage> messages) {
        super();
        this.chatId = chatId;
        this.message = message;
        this.messsages = messages;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public MobileChatUserMessage getMessage() {
        return message;
    }

    public void setMessage(MobileChatUserMessage message) {
        this.message = message;
    }

    public List<MobileChatUserMessage> getMesssages() {
        return messsages;
    }

    public void setMesssages(List<MobileChatUserMessage> messsages) {
        this.messsages = messsages;
    }

}
