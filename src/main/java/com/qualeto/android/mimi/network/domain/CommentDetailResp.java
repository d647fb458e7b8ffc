package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileComment;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;
import com.qualeto.mimi.model.domain.mobile.MobileSecret;

/**
 * One comment with its secret and the logged-in user's scoped identity. canTransfigure defaults to
 * false, and the object fields default to null.
 */
public class CommentDetailResp {
    private MobileSecret secret;
    private MobileComment comment;
    private boolean canTransfigure;
    private MobileScopedUser loginUser;
    private String avatarId;

    public MobileSecret getSecret() {
        return secret;
    }

    public MobileComment getComment() {
        return comment;
    }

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
