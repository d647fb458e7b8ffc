/*
 * One chat message. It holds ids, timing, the sender, like counts and a payload item that decides
 * the message's type. The payload can be set directly or parsed lazily from the extra JSON string.
 * setChatMsgItem recomputes the type, and all the is* checks read that stored type. Call
 * setChatMsgItem before relying on them, because otherwise the type stays NOT_INIT.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.qualeto.android.mimi.models.entities.ScopedUser;

import org.apache.commons.lang.math.RandomUtils;

public class ChatMessage {

    /**
     * Values for status; a new message starts at 0, which is STATUS_NORMAL.
     */
    public static final int STATUS_NORMAL = 0;//正常，发送成功
    public static final int STATUS_SENDING = 1;//发送中
    public static final int STATUS_FAILED = 2;//发送失败

    /**
     * Type codes stored in the type field. initMessageType picks one from the payload class;
     * NOT_INIT means no payload has been set through setChatMsgItem yet.
     */
    public static class Type {
        public static final int NOT_INIT = -1;
        public static final int TEXT = 0;
        public static final int IMAGE = 1;
        public static final int TRANSIENT_IMAGE = 2;
        public static final int SECRET = 3;
        public static final int GROUP_MEMBER = 4;
        public static final int SYSTEM = 5;
        public static final int GROUP_CHAT = 6;
        public static final int INPUTTING = 7;
        public static final int SUMMONS = 8;
        public static final int VOICE = 9;
        public static final int GROUP_APPLICATION_RESULT = 10;//群申请结果消息
        public static final int GROUP_BANNED_MEMBER = 11;//群被禁言消息
        public static final int SYS_RETRACTED = 12;//系统撤回消息
    }

    /**
     * These three fields are JSON-ignored, so display state and the derived type are not written
     * into or read from JSON.
     */
    @JsonIgnore
    private boolean needShowTimePoint;
    @JsonIgnore
    private String displayTime;
    @JsonIgnore
    private int type = Type.NOT_INIT;

    /**
     * A 64-bit value made in the constructor by genUniseq; update leaves it unchanged.
     */
    private long uniseq;

    private String id;
    private String localId;
    private String chatId;
    private long time;
    private int status;
    /**
     * JSON text of the payload item; getChatMsgItem parses it only when no item is set.
     */
    private String extra;

    private boolean fromLoginUser;
    private ScopedUser user;

    private boolean isLikedByCurUser = false;
    private long likedCount;

    private ChatMsgItemBase chatMsgItem;

    private boolean vip = false;

    public ChatMessage() {
        uniseq = genUniseq();
    }

    /**
     * Builds a message with both localId and time taken from the clock, an empty message id and
     * status STATUS_NORMAL. The two clock reads are separate calls, so they can differ by a
     * millisecond. The type stays NOT_INIT until a payload is set.
     */
    public static ChatMessage genDefaultInstance(String chatId, ScopedUser user, boolean fromLoginUser) {
        ChatMessage chatMsg = new ChatMessage();
        chatMsg.setChatId(chatId);
        chatMsg.setLocalId("" + System.currentTimeMillis());
        chatMsg.setTime(System.currentTimeMillis());
        chatMsg.setFromLoginUser(fromLoginUser);
        chatMsg.setUser(user);
        chatMsg.setMsgId("");
        return chatMsg;
    }

    public boolean isNeedShowTimePoint() {
        return needShowTimePoint;
    }

    public void setNeedShowTimePoint(boolean needShowTimePoint) {
        this.needShowTimePoint = needShowTimePoint;
    }

    public String getDisplayTime() {
        return displayTime;
    }

    public void setDisplayTime(String displayTime) {
        this.displayTime = displayTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMsgId() {
        return id;
    }

    public void setMsgId(String id) {
        this.id = id;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public long getUniSeq() {
        return uniseq;
    }

    public void setUniSeq(long uniSeq) {
        this.uniseq = uniSeq;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Lazy parse: when no item is held, it is parsed from extra. A null extra or a failed parse
     * returns null and is tried again on the next call. This path does not update type.
     */
    public ChatMsgItemBase getChatMsgItem() {
        if (chatMsgItem == null)
            chatMsgItem = ChatMsgItemBase.deserialize(extra);
        return chatMsgItem;
    }

    /**
     * The item is stored before the type is worked out. A null item makes initMessageType throw
     * NullPointerException, and an unknown class throws UnsupportedOperationException. In both
     * cases the new item stays set while type keeps its old value.
     */
    public void setChatMsgItem(ChatMsgItemBase chatMsgItem) {
        this.chatMsgItem = chatMsgItem;
        this.type = initMessageType();
    }

    public boolean isFromLoginUser() {
        return fromLoginUser;
    }

    public void setFromLoginUser(boolean fromLoginUser) {
        this.fromLoginUser = fromLoginUser;
    }

    public ScopedUser getUser() {
        return user;
    }

    public void setUser(ScopedUser user) {
        this.user = user;
    }

    public boolean isLikedByCurUser() {
        return isLikedByCurUser;
    }

    public void setLikedByCurUser(boolean isLikedByCurUser) {
        this.isLikedByCurUser = isLikedByCurUser;
    }

    public long getLikedCount() {
        return likedCount;
    }

    public void setLikedCount(long likedCount) {
        this.likedCount = likedCount;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    /**
     * Copies fields from another message, sharing its user and payload references. uniseq, extra,
     * the liked flag and likedCount are left as they were. type is copied as stored, not
     * recomputed.
     */
    public void update(ChatMessage message) {
        this.id = message.id;
        this.chatId = message.chatId;

        this.displayTime = message.displayTime;
        this.type = message.type;
        this.chatMsgItem = message.chatMsgItem;
        this.fromLoginUser = message.fromLoginUser;
        this.localId = message.localId;

        this.needShowTimePoint = message.needShowTimePoint;
        this.status = message.status;
        this.time = message.time;

        this.user = message.user;

        this.vip = message.vip;
    }

    @Override
    public String toString() {
        return "ChatMessage [needShowTimePoint=" + needShowTimePoint
                + ", displayTime=" + displayTime + ", type=" + type + ", uniseq=" + uniseq
                + ", id=" + id + ", localId=" + localId
                + ", chatId=" + chatId + ", time=" + time + ", status=" + status + ", extra="
                + extra + ", fromLoginUser=" + fromLoginUser + ", user=" + user + ", isLikedByCurUser=" + isLikedByCurUser
                + ", likedCount=" + likedCount + ", vip=" + vip + ", chatMsgItem=" + chatMsgItem + "]";
    }

    /**
     * The first matching branch wins. ChatMsgSummons extends ChatMsgText, so it is tested inside
     * the text branch; a ChatMsgSummons gives SUMMONS, and any other ChatMsgText gives TEXT.
     */
    private int initMessageType() {
        int chatMessageType;
        if (chatMsgItem instanceof ChatMsgSys) {
            chatMessageType = Type.SYSTEM;
        } else if (chatMsgItem instanceof ChatMsgText) {
            if (chatMsgItem instanceof ChatMsgSummons) {
                chatMessageType = Type.SUMMONS;
            } else {
                chatMessageType = Type.TEXT;
            }
        } else if (chatMsgItem instanceof ChatMsgImg) {
            chatMessageType = Type.IMAGE;
        } else if (chatMsgItem instanceof ChatMsgTransientImg) {
            chatMessageType = Type.TRANSIENT_IMAGE;
        } else if (chatMsgItem instanceof ChatMsgSecret) {
            chatMessageType = Type.SECRET;
        } else if (chatMsgItem instanceof ChatMsgGroupChat) {
            chatMessageType = Type.GROUP_CHAT;
        } else if (chatMsgItem instanceof ChatMsgVoice) {
            chatMessageType = Type.VOICE;
        } else if (chatMsgItem instanceof ChatMsgGroupMember) {
            chatMessageType = Type.GROUP_MEMBER;
        } else if (chatMsgItem instanceof ChatMsgGroupApplicationResult) {
            chatMessageType = Type.GROUP_APPLICATION_RESULT;
        } else if (chatMsgItem instanceof ChatMsgGroupBannedMember) {
            chatMessageType = Type.GROUP_BANNED_MEMBER;
        } else if (chatMsgItem instanceof  ChatMsgSysRetracted) {
            chatMessageType = Type.SYS_RETRACTED;
        } else {
            throw new UnsupportedOperationException("Unsupported message type : "
                    + chatMsgItem.getClass().getSimpleName());
        }
        return chatMessageType;
    }

    /**
     * Each of these checks only compares the stored type code; all of them are false while type is
     * NOT_INIT.
     */
    public boolean isText() {
        return type == Type.TEXT;
    }

    public boolean isImage() {
        return type == Type.IMAGE;
    }

    public boolean isTransientImage() {
        return type == Type.TRANSIENT_IMAGE;
    }

    public boolean isSecret() {
        return type == Type.SECRET;
    }

    public boolean isSystem() {
        return type == Type.SYSTEM;
    }

    public boolean isGroupChat() {
        return type == Type.GROUP_CHAT;
    }

    public boolean isSummons() {
        return type == Type.SUMMONS;
    }

    public boolean isVoice() {
        return type == Type.VOICE;
    }

    public boolean isGroupMember() {
        return type == Type.GROUP_MEMBER;
    }

    public boolean isGroupApplicationResult() {
        return type == Type.GROUP_APPLICATION_RESULT;
    }

    public boolean isGroupBannedMember() {
        return type == Type.GROUP_BANNED_MEMBER;
    }

    public boolean isSysRetracted() {
        return type == Type.SYS_RETRACTED;
    }

    /**
     * True for any type that is not one of the five system-style codes, so a message still at
     * NOT_INIT (-1) also counts as a user message.
     */
    public boolean isUserMessage() {
        return type != Type.SYSTEM
                && type != Type.GROUP_MEMBER
                && type != Type.GROUP_APPLICATION_RESULT
                && type != Type.GROUP_BANNED_MEMBER
                && type != Type.SYS_RETRACTED;
    }

    /**
     * The clock value fills the upper bits after the 32-bit shift, and the random int fills the
     * low 32 bits. Masking with 0xFFFFFFFFL stops a negative int from sign-extending over the high
     * half. For example, a clock of 5 and a random -1 give 0x00000005FFFFFFFF.
     */
    private static long genUniseq() {
        return ((System.currentTimeMillis()) << 32) | (RandomUtils.nextInt() & 0xFFFFFFFFL);
    }
}
