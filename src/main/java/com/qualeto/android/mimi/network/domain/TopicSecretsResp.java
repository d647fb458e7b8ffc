/*
 * Holds a page of topic feeds with boxed min and max times. These read as null rather than 0 when
 * unset.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileFeed;

import java.util.List;

/**
 * Topic Secrets响应
 *
 */
public class TopicSecretsResp {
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
