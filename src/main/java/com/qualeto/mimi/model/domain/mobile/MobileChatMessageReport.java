/*
 * Records one report made against a chat message: its id, when it was made, who reported it,
 * whether it is marked deleted, the stated reason and the reported message. Every value is fixed
 * by the six-argument constructor and read back through getters.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatMessageReport {
    private String id;
    private Date reportTime;
    private MobileScopedUser reportUser;
    private boolean deleted;
    private String reason;
    private MobileChatUserMessage message;


    /**
     * The package-private no-argument constructor leaves all references null and deleted false.
     */
    MobileChatMessageReport() {
    }

    public MobileChatMessageReport(String id, Date reportTime, MobileScopedUser reportUser, boolean deleted, String reason, MobileChatUserMessage message) {
        this.id = id;
        this.reportTime = reportTime;
        this.reportUser = reportUser;
        this.deleted = deleted;
        this.reason = reason;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public Date getReportTime() {
        return reportTime;
    }

    public MobileScopedUser getReportUser() {
        return reportUser;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getReason() {
        return reason;
    }

    public MobileChatUserMessage getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MobileChatMessageReport [id=" + id + ", reportTime=" + reportTime + ", reportUser=" + reportUser + ", deleted=" + deleted + ", reason=" + reason + ", message=" + message + "]";
    }
}
