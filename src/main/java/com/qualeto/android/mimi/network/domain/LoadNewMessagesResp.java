/*
 * Mutable holder for newly loaded chat messages, an unread count, a minimum valid time and two
 * flags, each with a plain getter and setter that store values unchanged.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;

import java.util.Date;
import java.util.List;

public class LoadNewMessagesResp {
    private List<MobileChatMessage> messages;
    /**
     * This is a Long wrapper, so the count can be null, and unboxing a null into a long throws
     * NullPointerException.
     */
    private Long unreadMsgCount;
    private Date minValidTime;
    private boolean vip;
    /**
     * Unlike the primitive vip, this Boolean wrapper can be null as well as true or false.
     */
    private Boolean allData;

    public List<MobileChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<MobileChatMessage> messages) {
        this.messages = messages;
    }

    public Long getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(Long unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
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

    public Boolean getAllData() {
        return allData;
    }

    public void setAllData(Boolean allData) {
        this.allData = allData;
    }
}
