/*
 * Describes a category of group chat list by id, display name, and two Android string resource ids
 * for a button title and a notice. The two shared instances take their ids from FeedType names and
 * have their own resources. Types made with the two-argument constructor fall back to the
 * organization button and notice resources.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.secret.FeedType;

import java.io.Serializable;

public class GroupChatType implements Serializable {

    private static final long serialVersionUID = 8678456009611462699L;
    /**
     * Its id is FeedType.FRIEND.name(), which ties group list types to feed type names.
     */
    public static GroupChatType FRIEND = new GroupChatType(FeedType.FRIEND.name(), "朋友圈",
            R.string.btn_group_chat_empty_create_group_chat, R.string.notice_group_chat_empty_hint_create_group_chat);
    public static GroupChatType ORGANIZATION = new GroupChatType(FeedType.ORGANIZATION.name(), "公司/学校",
            R.string.btn_group_chat_empty_hint_set_org, R.string.notice_group_chat_empty_hint_set_org);

    private String id;
    private String displayName;
    private int btnTitleResId;
    private int noticeResId;

    /**
     * Package-private and leaves every field null or 0; it is reachable from this package or by
     * reflection.
     */
    GroupChatType() {

    }

    public GroupChatType(String id, String displayName) {
        // Defaults both resource ids to the organization pair, the same one ORGANIZATION uses.
        this(id, displayName, R.string.btn_group_chat_empty_hint_set_org, R.string.notice_group_chat_empty_hint_set_org);
    }

    public GroupChatType(String id, String displayName, int btnTitleResId, int noticeResId) {
        this.id = id;
        this.displayName = displayName;
        this.btnTitleResId = btnTitleResId;
        this.noticeResId = noticeResId;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getBtnTitleResId() {
        return btnTitleResId;
    }

    public int getNoticeResId() {
        return noticeResId;
    }

    /**
     * Only displayName has a setter, so the id and resource ids are fixed after construction.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

}
