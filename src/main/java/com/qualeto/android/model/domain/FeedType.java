/*
 * Names the feed sources a FeedResult can report.
 */
package com.qualeto.android.model.domain;

public enum FeedType {
    ALL, CIRCLE, ORGANIZATION, HOT, NEARBY, TOPIC,
    ORG_SQUARE;
}
