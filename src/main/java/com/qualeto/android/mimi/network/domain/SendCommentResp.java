/*
 * Wraps the comment returned after sending; getComment returns null if unfilled.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileComment;

/**
 * 评论响应
 *
 */
public class SendCommentResp {
    private MobileComment comment;

    public MobileComment getComment() {
        return comment;
    }
}
