/*
 * Lists the kinds of chat session the app distinguishes.
 */
package com.qualeto.android.mimi.models.entities.chat;

public enum ChatType {
    SECRET, GROUP, GROUP_SINGLE, NEARBY, ANONYMOUS_LETTER, FRIEND_REG, FRIEND_IMPRESSION, GROUP_APPLICATION, SECRET_INVITATION
}
