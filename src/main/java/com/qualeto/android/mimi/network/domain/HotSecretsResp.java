/*
 * Carries a list of feed items with minTime and maxTime as Long wrappers, so either bound can be
 * null.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileFeed;

import java.util.List;

public class HotSecretsResp {
    private List<MobileFeed> secrets;
    private Long minTime;
    private Long maxTime;

    public List<MobileFeed> getSecrets() {
        return secrets;
    }

    public Long getMinTime() {
        return minTime;
    }

    public Long getMaxTime() {
        return maxTime;
    }
}
