/*
 * Describes the entries of the discover list. Each constant carries a view id, an icon drawable
 * and a title string. Each also keeps a mutable new-item count and a red-dot flag. Enum constants
 * are single shared instances, so these two values are visible to every part of the process that
 * reads the same constant.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.mimi.R;

public enum DiscoverItem {
    DISCOVER(R.id.item_discover, R.drawable.ic_discover, R.string.discover_item_title_secrets),

    NEARBY(R.id.item_nearby, R.drawable.ic_nearby, R.string.discover_item_title_nearby),

    ANONYMOUS_LETTER(R.id.item_anonymous_letter, R.drawable.ic_anonymous_letter,
            R.string.discover_item_title_anonymous_letter),

    ANONYMOUS_GROUP_CHAT(R.id.item_anonymous_group_chat, R.drawable.ic_anonymous_group_chat,
            R.string.discover_item_title_anonymous_group_chat),

    ADD_FRIEND(R.id.item_add_friend, R.drawable.ic_add_friends, R.string.discover_item_title_add_friend),

    RED_ENVELOPE(R.id.item_red_envelope, R.drawable.ic_red_envelope, R.string.discover_item_title_red_envelope),

    SETTING(R.id.item_setting, R.drawable.ic_settings, R.string.discover_item_title_setting),

    FRIENDS_IMPRESSION(R.id.item_friends_impression, R.drawable.ic_friend_impression,
            R.string.discover_item_title_friends_impression);

    private int id;
    private int iconId;
    private int titleId;
    /**
     * Mutable badge state. It starts at 0 and false, and it isn't reset by anything here.
     */
    private int newCount;
    private boolean redDot;

    private DiscoverItem(int id, int iconId, int titleId) {
        this.id = id;
        this.iconId = iconId;
        this.titleId = titleId;
    }

    public int getId() {
        return id;
    }

    public int getIconId() {
        return iconId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getNewCount() {
        return newCount;
    }

    /**
     * Changes the shared constant, so every screen reading this item sees the new count.
     */
    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public boolean isRedDot() {
        return redDot;
    }

    public void setRedDot(boolean redDot) {
        this.redDot = redDot;
    }
}
