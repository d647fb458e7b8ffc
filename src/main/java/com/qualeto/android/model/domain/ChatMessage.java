/*
 * Models one chat message for the chat screens: identity fields, sender, send status, like and VIP
 * flags, a payload object and an int type code derived from that payload's class. Setting the
 * payload through setChatMsgItem recomputes the type, and the is* checks read that type. The
 * payload can also be built lazily from the serialized extra string. Every instance gets a uniseq
 * when constructed. Fields marked JsonIgnore (type, time-point flag, display time) are left out of
 * Jackson serialization.
 */
package com.qualeto.android.model.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgGroupChat;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgGroupMember;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgImg;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSecret;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSummons;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSys;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgText;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgTransientImg;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgVoice;

import org.apache.commons.lang.math.RandomUtils;

public class ChatMessage {
    
    /**
     * Values for status; a new instance starts at 0, which is STATUS_NORMAL.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_FAILED = 2;

    /**
     * Int codes stored in type. NOT_INIT is the value until a payload is set through
     * setChatMsgItem or a code is set through setType.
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
    }

    private String id;
    private String chatId;
    private String localId;
    private long time;
    private int status;
    private String extra;
    private long uniseq;
    private String userId;
    private String avatar;
    private boolean fromLoginUser;

    private boolean isLikedByCurUser = false;
    private long likedCount;
    private boolean vip = false;

    /**
     * Excluded from JSON, so a message read back by Jackson has type NOT_INIT until setChatMsgItem
     * or setType runs.
     */
    @JsonIgnore
    private int type = Type.NOT_INIT;
    /**
     * Payload object. It is either set directly or built on first read from extra.
     */
    private ChatMsgItemBase chatMsgItem;
    @JsonIgnore
    private boolean needShowTimePoint;
    @JsonIgnore
    private String displayTime;
    
    /**
     * Each construction draws a fresh uniseq from the clock and a random number.
     */
    public ChatMessage() {
        super();
        uniseq = genUniseq();
    }

    /**
     * Builds an outgoing-style message with an empty msgId. localId and time come from two
     * separate clock reads, so they can differ by a millisecond. Status stays 0.
     */
    public static ChatMessage genDefaultInstance(String chatId, String userId, String avatar,
            boolean isCurrentUser) {
        ChatMessage message = new ChatMessage();
        message.setChatId(chatId);
        message.setLocalId(System.currentTimeMillis() + "");
        message.setTime(System.currentTimeMillis());
        message.setFromLoginUser(isCurrentUser);
        message.setAvatar(avatar);
        message.setUserId(userId);
        message.setMsgId("");
        return message;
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

    public void setUniSeq(long uniseq) {
        this.uniseq = uniseq;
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
     * On first call, parses extra into a payload and caches it. This path bypasses setChatMsgItem,
     * so type is not updated here.
     */
    public ChatMsgItemBase getChatMsgItem() {
        if (chatMsgItem == null) {
            chatMsgItem = ChatMsgItemBase.deserialize(extra);
        }
        return chatMsgItem;
    }

    /**
     * The payload's class decides type, so an unsupported payload class throws here and the new
     * item stays set.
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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
     * Copies identity, display, payload, status and sender fields from other. It leaves extra,
     * uniseq, the like state and vip of this instance as they were.
     */
    public void update(ChatMessage other) {
        this.id = other.id;
        this.chatId = other.chatId;
        this.displayTime = other.displayTime;
        this.type = other.type;
        this.avatar = other.avatar;
        this.chatMsgItem = other.chatMsgItem;
        this.fromLoginUser = other.fromLoginUser;
        this.localId = other.localId;
        this.needShowTimePoint = other.needShowTimePoint;
        this.status = other.status;
        this.time = other.time;
        this.userId = other.userId;
    }

    @Override
    public String toString() {
        return "ChatMessage [needShowTimePoint=" + needShowTimePoint + ", displayTime="
                + displayTime + ", type=" + type + ", id=" + id + ", chatId=" + chatId + ", time="
                + time + ", status=" + status + ", message=" + chatMsgItem + "]";
    }
    
    /**
     * Tests the payload class in a fixed order and returns the first match.
     */
    private int initMessageType() {
        int result;
        if (chatMsgItem instanceof ChatMsgSys) {
            result = Type.SYSTEM;
        } else if (chatMsgItem instanceof ChatMsgText) {
            result = Type.TEXT;
        } else if (chatMsgItem instanceof ChatMsgImg) {
            result = Type.IMAGE;
        } else if (chatMsgItem instanceof ChatMsgTransientImg) {
            result = Type.TRANSIENT_IMAGE;
        } else if (chatMsgItem instanceof ChatMsgSecret) {
            result = Type.SECRET;
        } else if (chatMsgItem instanceof ChatMsgGroupChat) {
            result = Type.GROUP_CHAT;
        } else if (chatMsgItem instanceof ChatMsgSummons) {
            result = Type.SUMMONS;
        } else if (chatMsgItem instanceof ChatMsgVoice) {
            result = Type.VOICE;
        } else if (chatMsgItem instanceof ChatMsgGroupMember) {
            result = Type.GROUP_MEMBER;
        } else {
            // Also reached when chatMsgItem is null: no instanceof matches, and getClass then
            // throws NullPointerException.
            throw new UnsupportedOperationException("Unsupported message type : "
                    + chatMsgItem.getClass().getSimpleName());
        }
        return result;
    }
    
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

    /**
     * True for every code except SYSTEM and GROUP_MEMBER, including NOT_INIT (-1).
     */
    public boolean isUserMessage() {
        return type != Type.SYSTEM && type != Type.GROUP_MEMBER;
    }
    
    /**
     * Only the low 32 bits of the millisecond clock survive the shift, and they fill the upper
     * half. The random int fills the lower half.
     */
    private static long genUniseq() {
        // The mask widens the int without sign extension. For example, nextInt returning -1
        // becomes 0xFFFFFFFF and touches only the low half.
        return System.currentTimeMillis() << 32 | (RandomUtils.nextInt() & 0xFFFFFFFFL);
    }
}
