package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileFeed;

import java.util.List;

/**
 * Times here are primitive, unlike in CircleSecretsResp, so unset values read 0 rather than null.
 */
public class CircleSquareSecretsResp {
    private long maxTime;
    private long minTime;
    private List<MobileFeed> secrets;

    public long getMinTime() {
        return minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public List<MobileFeed> getSecrets() {
        return secrets;
    }
}
