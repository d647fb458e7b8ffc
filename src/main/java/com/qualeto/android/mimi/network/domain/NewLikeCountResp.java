/*
 * Holds one primitive long count, which is 0 when never assigned.
 */
package com.qualeto.android.mimi.network.domain;

public class NewLikeCountResp {
    private long newLikeCount;

    public long getNewLikeCount() {
        return newLikeCount;
    }
}
