/*
 * Holds one page of a feed: its secrets, a timestamp, the feed type and an allowConversation flag
 * that may be null.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class BaseFeedModule {
    private Boolean allowConversation;
    private List<Secret> secrets;
    private long timestamp;
    private FeedType feedType;

    public BaseFeedModule() {

    }

    /**
     * A null list yields a fresh empty list that is not stored, so items added to it are lost; use
     * setSecrets to keep them.
     */
    public List<Secret> getSecrets() {
        return (this.secrets == null) ? new ArrayList<Secret>()
                : this.secrets;
    }

    public void setSecrets(List<Secret> secrets) {
        this.secrets = secrets;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Boolean getAllowConversation() {
        return allowConversation;
    }

    public void setAllowConversation(Boolean allowConversation) {
        this.allowConversation = allowConversation;
    }

    public FeedType getFeedType() {
        return this.feedType;
    }

    public void setFeedType(FeedType feedType) {
        this.feedType = feedType;
    }

    /**
     * Checks the stored field, not the empty list getSecrets supplies for null.
     */
    public boolean isEmpty() {
        return Utils.isEmpty(this.secrets);
    }
}
