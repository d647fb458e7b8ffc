/*
 * Mutable result holder for loading a secret: paging flags, the Secret itself, the logged-in user
 * as a ScopedUser, an avatar id and the canTransfigure flag. Unlike Secret, it is not
 * Serializable.
 */
package com.qualeto.android.mimi.models.entities.secret;

import com.qualeto.android.mimi.models.entities.ScopedUser;

public class SecretResultData {

    private boolean hasPrev;
    private boolean hasNext;
    private Secret secret;
    private ScopedUser loginUser;
    private String avatarId;
    private boolean canTransfigure;

    /**
     * Leaves every field false or null; callers fill them through the setters.
     */
    public SecretResultData() {
        super();
    }

    /**
     * Sets only the paging flags; secret, user, avatar id and canTransfigure stay null or false.
     */
    public SecretResultData(boolean hasPrev, boolean hasNext) {
        this.hasPrev = hasPrev;
        this.hasNext = hasNext;
    }

    public boolean hasPrev() {
        return hasPrev;
    }

    public void setHasPrev(boolean hasPrev) {
        this.hasPrev = hasPrev;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public Secret getSecret() {
        return secret;
    }

    public void setSecret(Secret secret) {
        this.secret = secret;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }

    public ScopedUser getLoginUser() {
        return loginUser;
    }

    public void setLoginUser(ScopedUser loginUser) {
        this.loginUser = loginUser;
    }

    public boolean isCanTransfigure() {
        return canTransfigure;
    }

    public void setCanTransfigure(boolean canTransfigure) {
        this.canTransfigure = canTransfigure;
    }

    /**
     * Prints secret through the toString it inherits from Object, since Secret does not override
     * it, so the secret's fields do not appear.
     */
    @Override
    public String toString() {
        return "SecretResultData [hasPrev=" + hasPrev + ", hasNext=" + hasNext
                + ", secret=" + secret + ", loginUser=" + loginUser
                + ", avatarId=" + avatarId + ", canTransfigure=" + canTransfigure
                + "]";
    }
}
