/*
 * Mutable holder for a chat detail load: the chat and its messages, the logged-in, owner and
 * anonymous users, paging and membership flags, counters and an avatar id. Most fields have a
 * getter and setter that store and return values unchanged. hasNewChatMemberBan has only a getter,
 * so none of these methods can change it.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.util.Date;
import java.util.List;

public class LoadDetailResp {
    private MobileChat chat;
    private List<MobileChatMessage> messages;
    private MobileScopedUser loginUser;
    /**
     * This is a Boolean wrapper, so it can be null, and unboxing a null into a boolean throws
     * NullPointerException. LoadHistoryMessagesResp uses a primitive allData instead.
     */
    private Boolean allData;
    /**
     * The setter stores this Date by reference, and the getter returns that same object.
     */
    private Date minValidTime;
    /**
     * This flag and the primitive counts below default to false or 0 when never set.
     */
    private boolean vip;
    private int transfigurationQuota;
    private int newLikeCount;
    private MobileScopedUser groupOwner;
    /**
     * This field has a getter but no setter, so it reads false unless assigned by some means other
     * than these methods.
     */
    private boolean hasNewChatMemberBan;
    private MobileScopedUser anonymousUser;
    private String avatarId;

    public MobileChat getChat() {
        return chat;
    }

    public void setChat(MobileChat chat) {
        this.chat = chat;
    }

    public List<MobileChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<MobileChatMessage> messages) {
        this.messages = messages;
    }

    public MobileScopedUser getLoginUser() {
        return loginUser;
    }

    public void setLoginUser(MobileScopedUser loginUser) {
        this.loginUser = loginUser;
    }

    public Boolean getAllData() {
        return allData;
    }

    public void setAllData(Boolean allData) {
        this.allData = allData;
    }

    public Date getMinValidTime() {
        return minValidTime;
    }

    public void setMinValidTime(Date minValidTime) {
        this.minValidTime = minValidTime;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public int getTransfigurationQuota() {
        return transfigurationQuota;
    }

    public void setTransfigurationQuota(int transfigurationQuota) {
        this.transfigurationQuota = transfigurationQuota;
    }

    public int getNewLikeCount() {
        return newLikeCount;
    }

    public void setNewLikeCount(int newLikeCount) {
        this.newLikeCount = newLikeCount;
    }

    public MobileScopedUser getGroupOwner() {
        return groupOwner;
    }

    public void setGroupOwner(MobileScopedUser groupOwner) {
        this.groupOwner = groupOwner;
    }

    public boolean isHasNewChatMemberBan() {
        return hasNewChatMemberBan;
    }

    public MobileScopedUser getAnonymousUser() {
        return anonymousUser;
    }

    public void setAnonymousUser(MobileScopedUser anonymousUser) {
        this.anonymousUser = anonymousUser;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(String avatarId) {
        this.avatarId = avatarId;
    }
}
