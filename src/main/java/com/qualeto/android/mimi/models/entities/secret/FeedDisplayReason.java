/*
 * Reasons a feed item is shown, matched by constant name to the server's MobileFeedDisplayReason.
 */
package com.qualeto.android.mimi.models.entities.secret;

import com.qualeto.mimi.model.domain.mobile.MobileFeedDisplayReason;

public enum FeedDisplayReason {
    UNKNOWN,
    CIRCLE,
    LBF,
    HOT,
    NEARBY,
    TOPIC,
    SCHOOLMATE,
    COLLEAGUE,
    SUBJECT,
    CROWD,
    CIRCLE_CATEGORY;

    /**
     * Null stays null; a server name missing here makes valueOf throw IllegalArgumentException.
     */
    public static FeedDisplayReason parseFeedDisplayReason(MobileFeedDisplayReason reason) {
        return reason == null ? null : FeedDisplayReason.valueOf(reason.name());
    }
}
