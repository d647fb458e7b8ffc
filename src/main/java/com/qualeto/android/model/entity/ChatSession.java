package com.qualeto.android.model.entity;

import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotification;

import org.apache.commons.lang.math.RandomUtils;

/**
 * One row of the chat session list. chatSessionType decides which fields apply: chat and chatId
 * for chat rows, lastSysNotification for SYS_NOTIFICATION rows.
 */
public class ChatSession {
    /**
     * Int codes for chatSessionType. The field is a plain int and accepts other values too.
     */
    public static final class ChatSessionType {
        public static final int CHAT = 0;
        public static final int NEARBY_KNOCK_CHAT = 1;
        public static final int KNOCK_AGGREGATE = 2;
        public static final int SYS_NOTIFICATION = 3;
    }
    
    
    private long uniseq = genUniseq();
    private long lastUpdateTime;
    private int chatSessionType;

    private String chatId;
    private MobileChat chat;
    private long unreadCount;
    private String maxReadMsgId;

    private long lastCalRemainTimeInMs;
    
    
    private MobileSysNotification lastSysNotification;
    
    public ChatSession() {
        
    }
    
    /**
     * Leaves chat, chatId and lastCalRemainTimeInMs unset, so getChatId() returns null.
     */
    public ChatSession(int chatSessionType, long unreadCount, long lastUpdateTime) {
        this.chatSessionType = chatSessionType;
        this.unreadCount = unreadCount;
        this.lastUpdateTime = lastUpdateTime;
    }
    
    /**
     * chat must be non-null. chatId is copied from it, and the remaining-time base is set to now.
     */
    public ChatSession(int chatSessionType, MobileChat chat, long unreadCount, long lastUpdateTime) {
        this.chatSessionType = chatSessionType;
        this.chat = chat;
        this.chatId = chat.getChatId();
        this.unreadCount = unreadCount;
        this.lastUpdateTime = lastUpdateTime;
        this.lastCalRemainTimeInMs = System.currentTimeMillis();
    }
    
    /**
     * Uses lastUpdateTime exactly as passed. Unlike setLastSysNotification, it does not take the
     * time from the notification.
     */
    public ChatSession(MobileSysNotification lastSysNotification, long unreadCount, long lastUpdateTime) {
        this.chatSessionType = ChatSessionType.SYS_NOTIFICATION;
        this.lastSysNotification = lastSysNotification;
        this.lastUpdateTime = lastUpdateTime;
    }
    
    public long getUniseq() {
        return uniseq;
    }

    public void setUniseq(long uniseq) {
        this.uniseq = uniseq;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getChatSessionType() {
        return chatSessionType;
    }

    public void setChatSessionType(int chatSessionType) {
        this.chatSessionType = chatSessionType;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getMaxReadMsgId() {
        return maxReadMsgId;
    }

    public void setMaxReadMsgId(String maxReadMsgId) {
        this.maxReadMsgId = maxReadMsgId;
    }

    public long getLastCalRemainTimeInMs() {
        return lastCalRemainTimeInMs;
    }

    public void setLastCalRemainTimeInMs(long lastCalRemainTimeInMs) {
        this.lastCalRemainTimeInMs = lastCalRemainTimeInMs;
    }

    public MobileChat getChat() {
        return chat;
    }

    /**
     * chat must be non-null. chatId is kept in step with it.
     */
    public void setChat(MobileChat chat) {
        this.chat = chat;
        this.chatId = chat.getChatId();
    }

    public MobileSysNotification getLastSysNotification() {
        return lastSysNotification;
    }

    /**
     * A non-null notification also moves lastUpdateTime to its creation time, which must be
     * non-null. Passing null clears the notification but keeps the old time.
     */
    public void setLastSysNotification(MobileSysNotification lastSysNotification) {
        this.lastSysNotification = lastSysNotification;
        if (lastSysNotification != null) {
            this.lastUpdateTime = lastSysNotification.getCreationTime().getTime();
        }
    }

    /**
     * Puts the time in ms in the high 32 bits and a random int in the low bits. For example, time
     * 2 and random 7 give (2 << 32) | 7. Only the low 32 bits of the time survive the shift.
     */
    private static long genUniseq() {
        return (System.currentTimeMillis() << 32) | (RandomUtils.nextInt() & 0xFFFFFFFFL);
    }
}
