/*
 * A single chat with a nearby user. It adds the NearbyUser being talked to, flags for
 * discoverability and for an accepted knock, and who started the chat.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.models.entities.NearbyUser;

public class NearbySingleChat extends SingleChatBase {

    private static final long serialVersionUID = 4497806480170134265L;
    private NearbyUser nearbyConverser;
    private boolean nearbyDiscoverable;
    private boolean knockAccepted; // whether the knock is accepted
    /**
     * Boxed, unlike the same flag in the other single chat classes. It stays null until set, so a
     * caller that unboxes it must check for null first.
     */
    private Boolean startedByLoginUser;

    public NearbyUser getNearbyConverser() {
        return nearbyConverser;
    }

    /**
     * The setter's name and parameter differ from the field name, but it writes nearbyConverser.
     */
    public void setNearbyConverser(NearbyUser converser) {
        nearbyConverser = converser;
    }

    public boolean isNearbyDiscoverable() {
        return nearbyDiscoverable;
    }

    public void setNearbyDiscoverable(boolean nearbyDiscoverable) {
        this.nearbyDiscoverable = nearbyDiscoverable;
    }

    public boolean isKnockAccepted() {
        return knockAccepted;
    }

    public void setKnockAccepted(boolean knockAccepted) {
        this.knockAccepted = knockAccepted;
    }

    public Boolean getStartedByLoginUser() {
        return startedByLoginUser;
    }

    public void setStartedByLoginUser(Boolean startedByLoginUser) {
        this.startedByLoginUser = startedByLoginUser;
    }

}
