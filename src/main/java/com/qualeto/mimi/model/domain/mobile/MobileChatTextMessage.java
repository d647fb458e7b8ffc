package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatTextMessage extends MobileChatUserMessage {
    private static final long serialVersionUID = 1L;
    private String content;

    MobileChatTextMessage() {
    }

    public MobileChatTextMessage(String id, String content, MobileScopedUser user, Date date, boolean fromLoginUser, String localId, boolean vip) {
        super(id, user, date, fromLoginUser, localId, vip);
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MobileChatTextMessage [content=" + content + ", super=" + super.toString() + "]";
    }
}
