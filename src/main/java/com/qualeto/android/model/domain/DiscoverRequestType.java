/*
 * Maps each discover request kind to a request path (cmd) and a key string.
 */
package com.qualeto.android.model.domain;

public enum DiscoverRequestType {
    TOPIC_LIST("secret/topics", "loadTopics"),
    TOPIC_FEED("topic/secrets", "loadTopicSecrets"), 
    HOT_FEED("hot/secrets", "loadHotSecrets"),
    NEARBY_FEED("nearby/secrets", "loadNearbySecrets"),
    ORG_SQUARE_FEED("organization/secrets", "loadOrgSquareSecrets"),
    /**
     * Shares its cmd with ORG_SQUARE_FEED, so only key tells these two requests apart.
     */
    ORG_FEED("organization/secrets", "loadOrganizationSecrets");

    private String cmd;
    private String key;

    private DiscoverRequestType(String cmd, String key) {
        this.cmd = cmd;
        this.key = key;
    }

    public String cmd() {
        return cmd;
    }

    public String key() {
        return key;
    }
}
