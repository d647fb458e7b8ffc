/*
 * Two comment list kinds, COMMENT and HOT_COMMENT, with no attached data.
 */
package com.qualeto.android.mimi.models.entities.secret;

public enum CommentListType {
	COMMENT,
	HOT_COMMENT
}
