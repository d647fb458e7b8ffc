package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileFeed;

import java.util.List;

/**
 * Blocked secrets as a feed list, which is null if never filled.
 */
public class BlockedSecretsResp {
    private List<MobileFeed> feed;

    public List<MobileFeed> getFeed() {
        return feed;
    }
}
