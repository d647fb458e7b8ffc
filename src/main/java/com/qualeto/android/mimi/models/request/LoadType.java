/*
 * Names the three kinds of feed load that FeedRequest can carry.
 */
package com.qualeto.android.mimi.models.request;

public enum LoadType {
    RELOAD,

    REFRESH,

    LOAD_MORE
}
