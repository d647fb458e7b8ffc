/*
 * Represents a chat message about a change to one group member, holding the member, a status
 * string, an optional kick reason and an optional count of removed members. Three constructors
 * chain down to the six-argument one, filling the missing trailing values with null.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatGroupMemberMessage extends MobileChatMessage {
    private MobileScopedUser member;
    private String status;
    private String kickedReason;
    private Long removedMemberCount;

    MobileChatGroupMemberMessage() {
    }

    /**
     * Delegates with both kickedReason and removedMemberCount set to null.
     */
    public MobileChatGroupMemberMessage(String id, MobileScopedUser member, String status, Date createTime) {
        this(id, member, status, createTime, null);
    }

    /**
     * Delegates with removedMemberCount set to null; because it is a boxed Long, an absent count
     * stays distinguishable from zero.
     */
    public MobileChatGroupMemberMessage(String id, MobileScopedUser member, String status, Date createTime, String kickedReason) {
        this(id, member, status, createTime, kickedReason, null);
    }

    public MobileChatGroupMemberMessage(String id, MobileScopedUser member, String status, Date createTime, String kickedReason, Long removedMemberCount) {
        super(id, createTime);
        this.member = member;
        this.status = status;
        this.kickedReason = kickedReason;
        this.removedMemberCount = removedMemberCount;
    }

    public MobileScopedUser getMember() {
        return member;
    }

    public String getStatus() {
        return status;
    }

    public String getKickedReason() {
        return kickedReason;
    }

    public Long getRemovedMemberCount() {
        return removedMemberCount;
    }

    @Override
    public String toString() {
        return "MobileChatGroupMemberMessage [member=" + member + ", status=" + status + ", kickedReason=" + kickedReason + ", removedMemberCount=" + removedMemberCount + ", super=" + super.toString() + "]";
    }

}
