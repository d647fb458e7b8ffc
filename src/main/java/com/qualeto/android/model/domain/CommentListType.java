/*
 * Tells apart the two comment list kinds: all comments and hot comments.
 */
package com.qualeto.android.model.domain;

public enum CommentListType {

    COMMENT,

    HOT_COMMENT
}
