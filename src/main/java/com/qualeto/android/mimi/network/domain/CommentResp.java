package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileComment;

import java.util.List;

/**
 * A list of comments. hasPrev and hasNext default to false.
 */
public class CommentResp {
    private List<MobileComment> comments;
    private boolean hasPrev;
    private boolean hasNext;

    public List<MobileComment> getComments() {
        return comments;
    }

    public boolean hasPrev() {
        return hasPrev;
    }

    public boolean hasNext() {
        return hasNext;
    }
}
