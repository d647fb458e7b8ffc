/*
 * Three member roles, one owner and two kinds of user, with no fields.
 */
package com.qualeto.android.mimi.models.request;

public enum MemberRole {
    GROUP_OWNER,
    ANONYMOUS_USER,
    NAMED_USER
}
