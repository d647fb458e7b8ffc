/*
 * Pairs a user with an int quota that reads 0 when never assigned.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

public class GroupChatTransfigurationResp {
    private MobileScopedUser user;
    private int quota;

    public MobileScopedUser getUser() {
        return user;
    }

    public int getQuota() {
        return quota;
    }
}
