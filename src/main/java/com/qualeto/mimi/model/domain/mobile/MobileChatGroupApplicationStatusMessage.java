/*
 * Represents a chat message that announces the result of a request to join a group chat. The
 * constructor stores the status and derives the display text from it, so content always matches
 * status for objects built that way. Equality compares status and content on top of the superclass
 * check, while the hash adds only content.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

/*** 申请结果的消息*/
public class MobileChatGroupApplicationStatusMessage extends MobileChatMessage {
    private MobileGroupChatApplicationStatus status;

    private String content;

    MobileChatGroupApplicationStatusMessage(){}

    public MobileChatGroupApplicationStatusMessage(String groupChatId,
                                                   MobileGroupChatApplicationStatus status,
                                                   Date createTime) {
        super(groupChatId, createTime);
        this.status = status;
        // This runs after status is stored; if status is null, the switch throws a
        // NullPointerException before any text is produced.
        content = statusToContent(status);
    }

    public String getContent() {
        return content;
    }

    public MobileGroupChatApplicationStatus getStatus() {
        return status;
    }

    /**
     * APPROVED maps to the accepted-application text and REJECTED to the declined-application
     * text; any other constant reaches default and throws a RuntimeException, so the constructor
     * fails rather than leaving content unset.
     */
    private String statusToContent(MobileGroupChatApplicationStatus status) {
        String content;
        switch (status) {
            case APPROVED:
                content = "入群申请通过";
                break;
            case REJECTED:
                content = "入群申请不通过";
                break;
            default:
                throw new RuntimeException("undefined type");
        }
        return content;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((content == null) ? 0 : content.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // This check comes after super.equals and requires the exact same runtime class, so a
        // subclass instance with identical fields does not count as equal.
        if (getClass() != obj.getClass())
            return false;
        MobileChatGroupApplicationStatusMessage other = (MobileChatGroupApplicationStatusMessage) obj;
        if (status != other.status)
            return false;
        if (content == null) {
            if (other.content != null)
                return false;
        } else if (!content.equals(other.content))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "MobileChatGroupApplicationStatusMessage [status=" + status + ", content=" + content + ", super=" + super.toString() + "]";
    }

}
