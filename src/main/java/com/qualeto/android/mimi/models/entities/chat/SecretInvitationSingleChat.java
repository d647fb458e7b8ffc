/*
 * A SingleChatBase chat that records whether the logged-in user started it.
 */
package com.qualeto.android.mimi.models.entities.chat;

public class SecretInvitationSingleChat extends SingleChatBase {

    private static final long serialVersionUID = 524703285409759661L;

    private boolean startedByLoginUser;

    public SecretInvitationSingleChat() {
    }

    /**
     * Sets the starter flag at creation; the no-argument constructor leaves it false.
     */
    public SecretInvitationSingleChat(boolean startedByLoginUser) {
        this.startedByLoginUser = startedByLoginUser;
    }

    public boolean isStartedByLoginUser() {
        return startedByLoginUser;
    }

    public void setStartedByLoginUser(boolean startedByLoginUser) {
        this.startedByLoginUser = startedByLoginUser;
    }

}
