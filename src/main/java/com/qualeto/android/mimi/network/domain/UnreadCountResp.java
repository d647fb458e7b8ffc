/*
 * Holds unread and new-item counts, two maps from chat id to unread count, and a profile-updated
 * flag, all read through getters only. The counts are primitive longs, so a missing value reads as
 * 0. The maps and the boxed flag read as null instead.
 */
package com.qualeto.android.mimi.network.domain;

import java.util.Map;

/**
 * 系统通知/好友Feed等未读消息数量响应
 *
 */
public class UnreadCountResp {
    // 最新与我相关的消息
    private long notification;
    // 最新好友feed
    private long friendFeed;
    // 最新单聊
    private long chatPreview;
    // 最新系统通知
    private long sysNotification;
    // 最新组织feed
    private long organizationFeed;
    // 新建的好友群数量
    private long newFriendGroupChatCount;
    // 新建的组织群数量
    private long newOrganizationGroupChatCount;
    // 新建的圈子群数量
    private long newCrowdGroupChatCount;
    // 新建的可加入的群数量
    private long newJoinableCircleCount;
    // 每个群申请聊天的未读消息数量
    private Map<String, Long> groupApplicationChatIdToUnreadMsgCount;
    // 每个聊天的未读消息数量
    private Map<String, Long> chatIdToUnreadMsgCount;
    // 用户资料是否已更新
    private Boolean userProfileUpdated;

    public long getNotification() {
        return notification;
    }

    public long getFriendFeed() {
        return friendFeed;
    }

    public long getChatPreview() {
        return chatPreview;
    }

    public long getSysNotification() {
        return sysNotification;
    }

    public long getOrganizationFeed() {
        return organizationFeed;
    }

    public long getNewFriendGroupChatCount() {
        return newFriendGroupChatCount;
    }

    public long getNewOrganizationGroupChatCount() {
        return newOrganizationGroupChatCount;
    }

    public long getNewCrowdGroupChatCount() {
        return newCrowdGroupChatCount;
    }

    /**
     * Returns the stored map itself, or null. A chat id absent from the map makes get return null,
     * which a caller must handle apart from a count of 0.
     */
    public Map<String, Long> getGroupApplicationChatIdToUnreadMsgCount() {
        return groupApplicationChatIdToUnreadMsgCount;
    }

    public Map<String, Long> getChatIdToUnreadMsgCount() {
        return chatIdToUnreadMsgCount;
    }

    /**
     * The Boolean is boxed, so null, true and false are three distinct states. Unboxing a null
     * value throws NullPointerException.
     */
    public Boolean getUserProfileUpdated() {
        return userProfileUpdated;
    }

    public long getNewJoinableCircleCount() {
        return newJoinableCircleCount;
    }
}
