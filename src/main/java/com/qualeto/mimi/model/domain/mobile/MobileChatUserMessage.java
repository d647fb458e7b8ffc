/*
 * Abstract base for chat messages sent by a user. It adds the sender, whether the logged-in user
 * sent it, a local id, a like count, whether the current user liked it, and a vip flag to the
 * general chat message. Subclasses pass these through the six-argument constructor, but the like
 * data is not a constructor argument and is filled in later through setters. Equality and hashing
 * extend the parent's with all six fields.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public abstract class MobileChatUserMessage extends MobileChatMessage{
    private MobileScopedUser user;
    private boolean fromLoginUser;
    private String localId;
    /**
     * The constructor never sets this, so it stays null until setLikedCount is called.
     */
    private Long likedCount;        /*有人喜欢消息的个数*/
    /**
     * This also stays null until setLikedByCurUser is called, so getLikedByCurUser can return null
     * rather than false.
     */
    private Boolean likedByCurUser; /*是否被喜欢过的*/
    private boolean vip;    /*是否是微密vip*/

    MobileChatUserMessage() {
    }

    public MobileChatUserMessage(String messageKey,
                                 MobileScopedUser user,
                                 Date createTime,
                                 boolean fromLoginUser,
                                 String localId, boolean vip) {
        super(messageKey, createTime);
        this.user = user;
        this.fromLoginUser = fromLoginUser;
        this.localId = localId;
        this.vip = vip;
    }

    public MobileScopedUser getUser() {
        return user;
    }

    public boolean isFromLoginUser() {
        return fromLoginUser;
    }

    public String getLocalId() {
        return localId;
    }

    public Long getLikedCount() {
        return likedCount;
    }

    public Boolean getLikedByCurUser() {
        return likedByCurUser;
    }

    public void setUser(MobileScopedUser user) {
        this.user = user;
    }

    public void setFromLoginUser(boolean fromLoginUser) {
        this.fromLoginUser = fromLoginUser;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setLikedCount(Long likedCount) {
        this.likedCount = likedCount;
    }

    public void setLikedByCurUser(Boolean likedByCurUser) {
        this.likedByCurUser = likedByCurUser;
    }

    public boolean isVip() {
        return vip;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Booleans use the same 1231 and 1237 constants as Boolean.hashCode, and each null boxed
        // or reference field adds 0 after the running result is multiplied by 31.
        result = prime * result + (fromLoginUser ? 1231 : 1237);
        result = prime * result + ((likedByCurUser == null) ? 0 : likedByCurUser.hashCode());
        result = prime * result + ((likedCount == null) ? 0 : likedCount.hashCode());
        result = prime * result + ((localId == null) ? 0 : localId.hashCode());
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        result = prime * result + (vip ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // This uses instanceof rather than an exact class check, so instances of two different
        // subclasses pass this level when the parent state and these six fields match.
        if (!(obj instanceof MobileChatUserMessage))
            return false;
        MobileChatUserMessage other = (MobileChatUserMessage) obj;
        if (fromLoginUser != other.fromLoginUser)
            return false;
        // The comparison handles null: two nulls match, but one null and one value do not.
        if (likedByCurUser == null) {
            if (other.likedByCurUser != null)
                return false;
        } else if (!likedByCurUser.equals(other.likedByCurUser))
            return false;
        if (likedCount == null) {
            if (other.likedCount != null)
                return false;
        } else if (!likedCount.equals(other.likedCount))
            return false;
        if (localId == null) {
            if (other.localId != null)
                return false;
        } else if (!localId.equals(other.localId))
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        if (vip != other.vip)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "MobileChatUserMessage [user=" + user + ", fromLoginUser=" + fromLoginUser + ", localId=" + localId + ", likedCount=" + likedCount + ", likedByCurUser=" + likedByCurUser + ", vip=" + vip + "]";
    }

}
