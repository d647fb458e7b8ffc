/*
 * Mutable holder for one load of a group chat: the chat, the logged-in user and the group owner,
 * the loaded messages, and two counters. It declares no constructor, so each field stays null,
 * zero or false until its setter runs, and readers get back exactly what was set.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.util.List;

public class GroupChatMessageResult {
    private String chatId;
    private MobileGroupChat groupChat;
    private MobileScopedUser loginUser;
    private MobileScopedUser groupOwner;
    /**
     * Plain int with no range check; it reads 0 when never set.
     */
    private int morphQuota;
    private List<ChatMessage> chatMessages;
    /**
     * Under JavaBeans naming, the getter isAllData and the setter setAllData describe a property
     * called allData, not isAllData. Bean-based mapping therefore sees it under that name.
     */
    private boolean isAllData;
    private long newLikeCount;

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public MobileGroupChat getGroupChat() {
        return groupChat;
    }

    public void setGroupChat(MobileGroupChat groupChat) {
        this.groupChat = groupChat;
    }

    public MobileScopedUser getLoginUser() {
        return loginUser;
    }

    public void setLoginUser(MobileScopedUser loginUser) {
        this.loginUser = loginUser;
    }

    public MobileScopedUser getGroupOwner() {
        return groupOwner;
    }

    public void setGroupOwner(MobileScopedUser groupOwner) {
        this.groupOwner = groupOwner;
    }

    public int getMorphQuota() {
        return morphQuota;
    }

    public void setMorphQuota(int morphQuota) {
        this.morphQuota = morphQuota;
    }

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show through
     * getChatMessages.
     */
    public void setChatMessages(List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    public boolean isAllData() {
        return isAllData;
    }

    public void setAllData(boolean isAllData) {
        this.isAllData = isAllData;
    }

    public long getNewLikeCount() {
        return newLikeCount;
    }

    public void setNewLikeCount(long newLikeCount) {
        this.newLikeCount = newLikeCount;
    }
}
