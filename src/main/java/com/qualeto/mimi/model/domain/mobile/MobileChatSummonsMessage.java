package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

/**
 * A summons sent in a group chat: content is what the sender wrote, sysContent the system's line
 * about it.
 */
public class MobileChatSummonsMessage extends MobileChatUserMessage {
    private static final long serialVersionUID = 1L;
    private String content;
    private String sysContent;

    MobileChatSummonsMessage() {
    }

    public MobileChatSummonsMessage(String id, String content, String sysContent, MobileScopedUser user, Date date, boolean fromLoginUser, String localId, boolean vip) {
        super(id, user, date, fromLoginUser, localId, vip);
        this.content = content;
        this.sysContent = sysContent;
    }

    public String getContent() {
        return content;
    }

    public String getSysContent() {
        return sysContent;
    }

    @Override
    public String toString() {
        return "MobileChatSummonsMessage [content=" + content + ", sysContent=" + sysContent + ", super=" + super.toString() + "]";
    }
}
