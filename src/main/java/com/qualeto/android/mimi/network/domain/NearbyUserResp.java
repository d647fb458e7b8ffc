/*
 * Wraps one nearby-user record for the logged-in user, read through a getter.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;

public class NearbyUserResp {
    private MobileNearbyUser loginUser;

    public MobileNearbyUser getLoginUser() {
        return loginUser;
    }
}
