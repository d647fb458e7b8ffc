/*
 * Mutable holder for a page of group chat messages, together with the chat, the logged-in user,
 * the owner, id bounds, a completeness flag, a minimum valid time and a quota. Every field has a
 * plain getter and setter with no checks, so any reference field can hold null.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.util.Date;
import java.util.List;

public class GroupChatMsgResp {
    private MobileGroupChat chat;

    private MobileScopedUser loginUser;

    private List<MobileChatMessage> messages;

    /**
     * minId and maxId are plain strings; nothing in this class checks that minId sorts before
     * maxId.
     */
    private String minId;

    private String maxId;

    /**
     * This is a primitive flag, so it reads false when never set.
     */
    private boolean allData;

    /**
     * The Date is stored by reference: the setter keeps the caller's object and the getter returns
     * that same object, so changing it outside this class changes the response too.
     */
    private Date minValidTime;

    /**
     * This is a primitive int, so it reads 0 when never set.
     */
    private int transfigurationQuota;

    private MobileScopedUser groupOwner;

    public MobileGroupChat getChat() {
        return chat;
    }

    public void setChat(MobileGroupChat chat) {
        this.chat = chat;
    }

    public MobileScopedUser getLoginUser() {
        return loginUser;
    }

    public void setLoginUser(MobileScopedUser loginUser) {
        this.loginUser = loginUser;
    }

    public List<MobileChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<MobileChatMessage> messages) {
        this.messages = messages;
    }

    public String getMinId() {
        return minId;
    }

    public void setMinId(String minId) {
        this.minId = minId;
    }

    public String getMaxId() {
        return maxId;
    }

    public void setMaxId(String maxId) {
        this.maxId = maxId;
    }

    public boolean isAllData() {
        return allData;
    }

    public void setAllData(boolean allData) {
        this.allData = allData;
    }

    public Date getMinValidTime() {
        return minValidTime;
    }

    public void setMinValidTime(Date minValidTime) {
        this.minValidTime = minValidTime;
    }

    public int getTransfigurationQuota() {
        return transfigurationQuota;
    }

    public void setTransfigurationQuota(int transfigurationQuota) {
        this.transfigurationQuota = transfigurationQuota;
    }

    public MobileScopedUser getGroupOwner() {
        return groupOwner;
    }

    public void setGroupOwner(MobileScopedUser groupOwner) {
        this.groupOwner = groupOwner;
    }
}
