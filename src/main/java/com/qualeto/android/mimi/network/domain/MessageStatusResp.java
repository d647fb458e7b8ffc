/*
 * Reports message state keyed by message id strings: like counts, whether the current user liked
 * each message, and a set of ids retracted by the system.
 */
package com.qualeto.android.mimi.network.domain;

import java.util.Map;
import java.util.Set;

public class MessageStatusResp {
    private Map<String, Long> likeCounts;

    private Map<String, Boolean> likedByCurUser;

    private Set<String> sysRetractedMessageIds;

    public Map<String, Long> getLikeCounts() {
        return likeCounts;
    }

    public Map<String, Boolean> getLikedByCurUser() {
        return likedByCurUser;
    }

    public Set<String> getSysRetractedMessageIds() {
        return sysRetractedMessageIds;
    }
}
