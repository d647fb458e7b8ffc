/*
 * One entry in a chat session list. It holds an id, a session type code, a page flag, a
 * last-update time and an unread count. Sessions are built through the Builder, from a chat with
 * genChatSessionByChat, or by setters on an empty instance. The nested constant classes list the
 * allowed type codes, fixed local session ids and page flags.
 */
package com.qualeto.android.mimi.models.entities.chat;

public class ChatSession {
    private String sessionId;
    private int type;
    /**
     * Both this field and the Builder default to PageFlags.CHAT, so every construction path starts
     * with the same flag.
     */
    private int pageFlag = PageFlags.CHAT;
    private long lastUpdateTime;
    private long unreadCount;

    public ChatSession() {
    }

    /**
     * Copies each Builder field once, so later changes to the builder do not reach this session.
     */
    public ChatSession(Builder builder) {
        sessionId = builder.sessionId;
        type = builder.type;
        pageFlag = builder.pageFlag;
        lastUpdateTime = builder.lastUpdateTime;
        unreadCount = builder.unreadCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPageFlag() {
        return pageFlag;
    }

    public void setPageFlag(int pageFlag) {
        this.pageFlag = pageFlag;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Uses the chat id as the session id, stamps the current clock time and sets the type to CHAT;
     * unreadCount stays 0.
     */
    public static ChatSession genChatSessionByChat(ChatBase chat) {
        ChatSession chatSession = new ChatSession();
        chatSession.setSessionId(chat.getChatId());
        chatSession.setPageFlag(PageFlags.CHAT);
        chatSession.setLastUpdateTime(System.currentTimeMillis());
        chatSession.setType(ChatSessionType.CHAT);
        return chatSession;
    }

    /**
     * Codes for the type field; the value 1 is not used.
     */
    public static final class ChatSessionType {
        public static final int CHAT = 0;
        public static final int KNOCK_AGGREGATE = 2;
        public static final int SYS_NOTIFICATION = 3;
        public static final int GROUP_APPLICATION_AGGREGATE = 4;
    }

    /**
     * Fixed ids for sessions that do not come from a server chat id.
     */
    public static final class SessionId {
        public static final String KNOCK = "local_session_id_knock";
        public static final String SYS = "local_session_id_sys";
        public static final String GROUP_APPLICATION = "local_session_id_group_application";
    }

    /**
     * Each flag is a distinct power of two, so OR-ing them keeps the bits separate; for example,
     * CHAT | GROUP_APPLICATION = 5.
     */
    public static final class PageFlags {
        public static final int CHAT = 1;
        public static final int REMARK = 2;
        public static final int GROUP_APPLICATION = 4;//群申请
        public static final int NEARBY_KNOCK = 8;//蹭网
    }

    /**
     * Each setter returns the builder for chaining. Fields left unset stay null or 0, except
     * pageFlag, which starts as CHAT.
     */
    public static final class Builder {
        private String sessionId;
        private int type;
        private int pageFlag = PageFlags.CHAT;
        private long lastUpdateTime;
        private long unreadCount;

        public Builder() {
        }

        public Builder setSessionId(String val) {
            sessionId = val;
            return this;
        }

        public Builder setType(int val) {
            type = val;
            return this;
        }

        public Builder setPageFlag(int val) {
            pageFlag = val;
            return this;
        }

        public Builder setLastUpdateTime(long val) {
            lastUpdateTime = val;
            return this;
        }

        public Builder setUnreadCount(long val) {
            unreadCount = val;
            return this;
        }

        /**
         * Every call makes a new, independent session from the builder's current values.
         */
        public ChatSession build() {
            return new ChatSession(this);
        }
    }
}
