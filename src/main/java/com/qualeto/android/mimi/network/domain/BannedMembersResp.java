package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileBannedChatMember;

import java.util.List;

/**
 * Banned members with a time range. minTime and maxTime are boxed, so they may be null.
 */
public class BannedMembersResp {
    private List<MobileBannedChatMember> bannedMembers;
    private Long minTime;
    private Long maxTime;

    public List<MobileBannedChatMember> getBannedMembers() {
        return bannedMembers;
    }

    public Long getMinTime() {
        return minTime;
    }

    public Long getMaxTime() {
        return maxTime;
    }
}
