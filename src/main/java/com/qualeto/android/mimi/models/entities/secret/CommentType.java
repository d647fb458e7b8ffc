/*
 * Two comment kinds, SECRET_AUTHOR and ALL, with no attached data.
 */
package com.qualeto.android.mimi.models.entities.secret;

public enum CommentType {
	SECRET_AUTHOR, ALL
}
