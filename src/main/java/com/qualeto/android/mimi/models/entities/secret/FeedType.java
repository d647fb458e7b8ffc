/*
 * Kinds of feed a list can show; Feed.getPageId combines the type with feedTypeId into its cache
 * key.
 */
package com.qualeto.android.mimi.models.entities.secret;

public enum FeedType {
    ALL,
    FRIEND,
    FRIEND_HOTEST,
    ORGANIZATION,
    ORGANIZATION_HOTEST,
    CROWD,
    CROWD_HOTEST,
    @Deprecated
    HOT,
    NEARBY,
    @Deprecated
    TOPIC,
    CIRCLE_SQUARE_ALL,
    CIRCLE_SQUARE_CO,
    CIRCLE_SQUARE_SL,
    @Deprecated
    CIRCLE_SQUARE_OT,
    SUBJECT,
    BLOCKED,
    CIRCLE,
    CIRCLE_HOTEST,
	@Deprecated
    TOPIC_LIST,
	TAG,
	OUTSIDER,
}
