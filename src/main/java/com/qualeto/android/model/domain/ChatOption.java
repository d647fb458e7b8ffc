/*
 * Defines the chat menu entries. Each constant pairs a string resource for the menu title with a
 * drawable resource for its icon, grouped as normal options and group-chat options. The two ids
 * are set once in the constructor and read through titleResId and iconResId.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.mimi.R;

public enum ChatOption {
    // Normal
    REMARK_CHATS(R.string.menu_remark_chats, R.drawable.ic_action_remark),

    FRIEND_IMPRESSION(R.string.menu_friend_impression, R.drawable.ic_action_friend_impression),

    ANONYMOUS_LETTER(R.string.menu_anonymous_letter, R.drawable.ic_action_anonymous_letter),

    NEARBY(R.string.menu_nearby, R.drawable.ic_action_nearby),

    // Group
    JOIN_GROUP_CHAT(R.string.menu_join_chat, R.drawable.ic_action_join_chat),

    CREATE_GROUP_CHAT(R.string.menu_create_chat, R.drawable.ic_action_create_chat),

    MINE_GROUP_CHAT(R.string.action_my_chat,R.drawable.ic_action_my_chat);

    private int titleResId;
    private int iconResId;

    ChatOption(int titleResId, int iconResId) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
    }

    public int titleResId() {
        return titleResId;
    }

    public int iconResId() {
        return iconResId;
    }
}
