/*
 * A SingleChatBase chat that also records whether the logged-in user started it, in a primitive
 * flag defaulting to false.
 */
package com.qualeto.android.mimi.models.entities.chat;

public class FriendRegSingleChat extends SingleChatBase {

    private static final long serialVersionUID = 4143115023577962586L;

    private boolean startedByLoginUser;

    public boolean isStartedByLoginUser() {
        return startedByLoginUser;
    }

    public void setStartedByLoginUser(boolean startedByLoginUser) {
        this.startedByLoginUser = startedByLoginUser;
    }

}
