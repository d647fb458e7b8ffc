/*
 * Represents a one-to-one chat with one opposite party, plus a flag for whether the logged-in user
 * opened it; the flag is set only by the public constructor and read through isStartedByLoginUser.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileAnonymousLetterChat extends MobileSingleChat {
    private static final long serialVersionUID = -7085543446520839551L;

    MobileAnonymousLetterChat() {
    }

    public MobileAnonymousLetterChat(String opposite,boolean startedByLoginUser) {
        super(opposite);
        this.startedByLoginUser = startedByLoginUser;
    }

    boolean startedByLoginUser;

    public boolean isStartedByLoginUser() {
        return startedByLoginUser;
    }

    @Override
    public String toString() {
        return "MobileAnonymousLetterChat [startedByLoginUser=" + startedByLoginUser + ", super=" + super.toString() + "]";
    }
}
