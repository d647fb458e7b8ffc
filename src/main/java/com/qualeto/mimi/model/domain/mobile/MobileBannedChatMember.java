/*
 * Holds one ban on a chat member: who was banned, when, the last reported message tied to the ban,
 * and whether the ban is new. Every value is set once by the five-argument constructor and only
 * read afterwards, since the class has no setters.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileBannedChatMember {
    private String banId;
    private Date banTime;
    private MobileScopedUser bannedUser;
    private MobileChatUserMessage lastReportMessage;
    private boolean isNew;

    /**
     * The package-private no-argument constructor leaves every reference null and isNew false, so
     * public code must build instances through the full constructor.
     */
    MobileBannedChatMember() {
    }

    public MobileBannedChatMember(String banId, Date banTime, MobileScopedUser bannedUser, MobileChatUserMessage lastReportMessage, boolean isNew) {
        this.banId = banId;
        this.banTime = banTime;
        this.bannedUser = bannedUser;
        this.lastReportMessage = lastReportMessage;
        this.isNew = isNew;
    }

    public String getBanId() {
        return banId;
    }

    public Date getBanTime() {
        return banTime;
    }

    public MobileScopedUser getBannedUser() {
        return bannedUser;
    }

    public MobileChatUserMessage getLastReportMessage() {
        return lastReportMessage;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public String toString() {
        return "MobileBannedChatMember [banId=" + banId + ", banTime=" + banTime + ", bannedUser=" + bannedUser + ", lastReportMessage=" + lastReportMessage + ", isNew=" + isNew + "]";
    }
}
