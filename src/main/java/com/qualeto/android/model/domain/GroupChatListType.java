/*
 * Pairs each kind of group chat list with the string resource for its screen title, the string
 * resource shown when that list is empty, and the relative path its chats load from. Callers read
 * these three values through the accessor methods, because the fields are private.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.mimi.R;

public enum GroupChatListType {
    OWNER(R.string.title_group_chat_list_owner, R.string.group_chat_empty_owner, "chat/group/my"),       //我创建的
    FRIEND(R.string.title_group_chat_list_join, R.string.group_chat_empty_friend, "chat/group/joinable");  //我能加入的

    private int activityTitleResId;
    private int emptyHintResId;
    private String loadPath;

    GroupChatListType(int activityTitleResId, int emptyHintResId, String loadPath) {
        this.activityTitleResId = activityTitleResId;
        this.emptyHintResId = emptyHintResId;
        this.loadPath = loadPath;
    }

    public int activityTitleResId() {
        return activityTitleResId;
    }

    public int emptyHintResId() {
        return emptyHintResId;
    }

    public String loadPath() {
        return loadPath;
    }
}
