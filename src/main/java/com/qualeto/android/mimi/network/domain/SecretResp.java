/*
 * Holds one secret with its normal and hot comments, two paging flags, a transfigure flag, the
 * login user and an avatar id. All of these are read-only through getters, and unset references
 * read as null.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileComment;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;
import com.qualeto.mimi.model.domain.mobile.MobileSecret;

import java.util.List;

/**
 * 获取Secret响应
 *
 */
public class SecretResp {
    private MobileSecret secret;
    private List<MobileComment> comments;
    private List<MobileComment> hotComments;
    private boolean hasPrev;
    private boolean hasNext;
    private boolean canTransfigure;
    private MobileScopedUser loginUser;
    private String avatarId;

    public MobileSecret getSecret() {
        return secret;
    }

    public List<MobileComment> getComments() {
        return comments;
    }

    public List<MobileComment> getHotComments() {
        return hotComments;
    }

    /**
     * The paging flags are primitive, so when they are unset they read as false, meaning no
     * earlier or later page is signalled.
     */
    public boolean hasPrev() {
        return hasPrev;
    }

    public boolean hasNext() {
        return hasNext;
    }

    /**
     * canTransfigure is primitive too, so it defaults to false when never filled.
     */
    public boolean isCanTransfigure() {
        return canTransfigure;
    }

    public MobileScopedUser getLoginUser() {
        return loginUser;
    }

    public String getAvatarId() {
        return avatarId;
    }
}
