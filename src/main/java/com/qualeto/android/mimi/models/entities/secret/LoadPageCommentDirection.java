/*
 * Two paging directions, carried by SecretCommentResultData in its direction field.
 */
package com.qualeto.android.mimi.models.entities.secret;

public enum LoadPageCommentDirection {
    UP, DOWN
}
