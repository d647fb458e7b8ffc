/*
 * A SingleChatBase chat that also records whether the logged-in user started it, as a primitive
 * flag that starts false.
 */
package com.qualeto.android.mimi.models.entities.chat;

public class FriendImpressionSingleChat extends SingleChatBase {
    private boolean startedByLoginUser;

    public boolean isStartedByLoginUser() {
        return startedByLoginUser;
    }

    public void setStartedByLoginUser(boolean startedByLoginUser) {
        this.startedByLoginUser = startedByLoginUser;
    }

}
