/*
 * Wraps one summons message. The field is public, so code can change it directly as well as
 * through setMessage.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;

/**
 * 发送召唤消息响应
 *
 */
public class SendSummonsResp {
    public MobileChatUserMessage message;

    public MobileChatUserMessage getMessage() {
        return message;
    }

    public void setMessage(MobileChatUserMessage message) {
        this.message = message;
    }
}
