/*
 * Carries detail figures for one group chat as a plain mutable bean. It holds the chat id; the
 * group owner, the logged-in user and an anonymous user as ScopedUser values; counts of new likes
 * and new messages; a transfiguration quota; and vip and allData flags. It has no logic, and every
 * field starts at null, 0 or false.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.models.entities.ScopedUser;

public class GroupChatDetailData {

    private String chatId;
    private ScopedUser groupOwner;
    private ScopedUser loginUser;
    private int newLikeCount;
    private int newMsgCount;
    /**
     * Starts at 0, whereas a new GroupChat starts its field of the same name at 1, so copying
     * between them needs an explicit set.
     */
    private int transfigurationQuota;
    private boolean vip;
    private boolean allData;
    private ScopedUser anonymousUser;

    public ScopedUser getLoginUser() {
        return loginUser;
    }

    public void setLoginUser(ScopedUser loginUser) {
        this.loginUser = loginUser;
    }

    public boolean isAllData() {
        return allData;
    }

    public void setAllData(boolean allData) {
        this.allData = allData;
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

    public int getNewMsgCount() {
        return newMsgCount;
    }

    public void setNewMsgCount(int newMsgCount) {
        this.newMsgCount = newMsgCount;
    }

    public ScopedUser getGroupOwner() {
        return groupOwner;
    }

    public void setGroupOwner(ScopedUser groupOwner) {
        this.groupOwner = groupOwner;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public ScopedUser getAnonymousUser() {
        return anonymousUser;
    }

    public void setAnonymousUser(ScopedUser anonymousUser) {
        this.anonymousUser = anonymousUser;
    }

}
