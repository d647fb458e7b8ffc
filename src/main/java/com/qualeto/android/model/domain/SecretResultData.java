/*
 * Bundles what a secret's detail view needs: the Secret, its hot and regular comments, whether
 * earlier or later comment pages exist, and which comment section applies. The secret and hot
 * comments are set only by the full constructor. The other values can be replaced later through
 * setters. Lists are stored as given, not copied.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.mimi.model.domain.mobile.MobileComment;

import java.util.List;

public class SecretResultData {
    private Secret secret;
    private List<MobileComment> hotComments;
    private List<MobileComment> comments;
    private boolean hasPrev;
    private boolean hasNext;
    private boolean isLoadPageComments; //是否分页加载Comments
    private CommentListAdapter.CommentSection commentSection;
    /**
     * Starts at 0 and changes only through setIncreCount, since neither constructor sets it.
     */
    private int increCount;

    /**
     * Leaves every reference null and both paging flags false, so getters return null until the
     * setters fill values in. The secret and hot comments have no setters and stay null.
     */
    public SecretResultData() {
    }

    /**
     * Does not set isLoadPageComments or increCount, which stay false and 0.
     */
    public SecretResultData(Secret secret, List<MobileComment> hotComments, List<MobileComment> comments,
                            boolean hasPrev, boolean hasNext, CommentListAdapter.CommentSection commentSection) {
        this.secret = secret;
        this.hotComments = hotComments;
        this.comments = comments;

        this.hasPrev = hasPrev;
        this.hasNext = hasNext;
        this.commentSection = commentSection;
    }

    public Secret getSecret() {
        return secret;
    }

    public List<MobileComment> getHotComments() {
        return hotComments;
    }

    public List<MobileComment> getComments() {
        return comments;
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

    /**
     * Replaces the list reference instead of merging into the current list.
     */
    public void setComments(List<MobileComment> comments) {
        this.comments = comments;
    }

    public boolean isLoadPageComments() {
        return isLoadPageComments;
    }

    public void setLoadPageComments(boolean isLoadPageComments) {
        this.isLoadPageComments = isLoadPageComments;
    }

    public CommentListAdapter.CommentSection getCommentSection() {
        return commentSection;
    }

    public void setCommentSection(CommentListAdapter.CommentSection commentSection) {
        this.commentSection = commentSection;
    }

    public int getIncreCount() {
        return increCount;
    }

    public void setIncreCount(int increCount) {
        this.increCount = increCount;
    }
}
