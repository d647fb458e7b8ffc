/*
 * Wraps a single list of feed items, returned as stored by its only getter.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileFeed;

import java.util.List;

public class NearbySecretsResp {
    private List<MobileFeed> secrets;

    public List<MobileFeed> getSecrets() {
        return secrets;
    }

}
