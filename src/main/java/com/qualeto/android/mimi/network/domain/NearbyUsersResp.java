/*
 * Lists nearby users together with the logged-in user's own record and a primitive
 * discoverableSetted flag, which reads false when never assigned.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;

import java.util.List;

public class NearbyUsersResp {
    private List<MobileNearbyUser> users;
    private MobileNearbyUser loginUser;
    private boolean discoverableSetted;

    public List<MobileNearbyUser> getUsers() {
        return users;
    }

    public MobileNearbyUser getLoginUser() {
        return loginUser;
    }

    public boolean isDiscoverableSetted() {
        return discoverableSetted;
    }
}
