package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;

import java.util.List;

/**
 * Latest messages and unread count for a chat preview, mutable through setters. unreadMsgCount
 * defaults to 0 and allData to false.
 */
public class ChatPreviewMessagesResp {
    private boolean allData;
    private long unreadMsgCount;
    private List<MobileChatMessage> latestMessages;

    public boolean isAllData() {
        return allData;
    }

    public void setAllData(boolean allData) {
        this.allData = allData;
    }

    public List<MobileChatMessage> getLatestMessages() {
        return latestMessages;
    }

    public void setLatestMessages(List<MobileChatMessage> latestMessages) {
        this.latestMessages = latestMessages;
    }

    public long getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(long unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }
}
