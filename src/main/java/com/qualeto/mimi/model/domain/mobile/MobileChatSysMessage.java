package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatSysMessage extends MobileChatMessage {
    private static final long serialVersionUID = 1L;
    private String content;

    MobileChatSysMessage() {
    }

    public MobileChatSysMessage(String id, String content, Date createTime) {
        super(id, createTime);
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MobileChatSysMessage [content=" + content + ", super=" + super.toString() + "]";
    }
}
