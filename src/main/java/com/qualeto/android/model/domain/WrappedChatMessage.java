package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;

/**
 * A chat message being sent, with its message type.
 */
public class WrappedChatMessage {
    private MobileChatUserMessage message;
    private int type;

    public WrappedChatMessage(MobileChatUserMessage message, int type) {
        this.message = message;
        this.type = type;
    }
}
