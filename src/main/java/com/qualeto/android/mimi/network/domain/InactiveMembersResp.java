/*
 * Holds a list of inactive member records; it is null until assigned, and the getter returns it
 * without copying.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileInactiveMember;

import java.util.List;

public class InactiveMembersResp {
    private List<MobileInactiveMember> members;

    public List<MobileInactiveMember> getMembers() {
        return members;
    }
}
