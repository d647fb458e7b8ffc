/*
 * Holds the client-side state of one group chat on top of ChatBase. It covers the profile (name,
 * description, icon), entry rules (password and hint, validation question, gender and circle
 * limits), membership figures, ownership and owner details, and several flags. It is a plain
 * mutable bean with Java serialization, and no method checks fields or ties them together. An
 * instance is built empty or from a chat id, then filled through setters.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.models.entities.Gender;
import com.qualeto.android.mimi.models.entities.GroupChatImpact;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.circle.Circle;

import java.io.Serializable;
import java.util.Date;

public class GroupChat extends ChatBase implements Serializable{

    /**
     * Version tag for Java serialization; changing it stops previously serialized instances from
     * being read back.
     */
    private static final long serialVersionUID = 3052217551425366910L;
    private String name;
    private String description;
    private String icon;
    /**
     * Stored as given; the class never links it to needPassword or passwordHint.
     */
    private String password;
    private String passwordHint;
    private GroupMemberStatus status;
    private boolean needPassword;
    private boolean isOwner;
    /**
     * memberCount and capacity are independent ints that start at 0, and nothing here keeps the
     * count within the capacity.
     */
    private int memberCount;
    private int capacity;
    /**
     * A boxed Boolean, so it holds null until set. getNotifyNewMessage returns that null rather
     * than false, so a caller that unboxes must check for null first.
     */
    private Boolean notifyNewMessage;
    private int memberFromCircleCount;
    /**
     * The accessors are isOwnerFromCircle and setOwnerFromCircle, so bean-style mappers name this
     * property ownerFromCircle.
     */
    private boolean isOwnerFromCircle;
    private boolean isNewGroupChat;
    /**
     * The getter returns the same Date object the setter received, so a change made through either
     * reference shows in both.
     */
    private Date creationTime;
    private int todayMsgCount;
    private boolean validationNeeded;
    private String validationQuestion;
    private Gender limitedGender;
    private boolean allBlocked;
    private Circle circle;
    private boolean circleLimited;
    private String groupOwnerId;
    private String groupOwnerAvatar;
    private boolean hasNewChatMemberBan;
    private GroupChatImpact impact;
    /**
     * The only field with a non-zero default. A new instance starts with a quota of 1 until a
     * setter or mapper overwrites it.
     */
    private int transfigurationQuota = 1;

    /**
     * Leaves every field at its default, so frameworks can create the bean before setting its
     * values.
     */
    public GroupChat() {
    }

    /**
     * Sets only the chat id inherited through ChatBase. Every other field keeps its default, for
     * example transfigurationQuota 1 and memberCount 0.
     */
    public GroupChat(String chatId) {
        setChatId(chatId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordHint() {
        return passwordHint;
    }

    public void setPasswordHint(String passwordHint) {
        this.passwordHint = passwordHint;
    }

    public GroupMemberStatus getStatus() {
        return status;
    }

    public void setStatus(GroupMemberStatus status) {
        this.status = status;
    }

    public boolean isNeedPassword() {
        return needPassword;
    }

    public void setNeedPassword(boolean needPassword) {
        this.needPassword = needPassword;
    }

    /**
     * By bean rules, isOwner and setOwner form a property named owner.
     */
    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Can return null, as noted on the field.
     */
    public Boolean getNotifyNewMessage() {
        return notifyNewMessage;
    }

    public void setNotifyNewMessage(Boolean notifyNewMessage) {
        this.notifyNewMessage = notifyNewMessage;
    }

    public int getMemberFromCircleCount() {
        return memberFromCircleCount;
    }

    public void setMemberFromCircleCount(int memberFromCircleCount) {
        this.memberFromCircleCount = memberFromCircleCount;
    }

    public boolean isOwnerFromCircle() {
        return isOwnerFromCircle;
    }

    public void setOwnerFromCircle(boolean isOwnerFromCircle) {
        this.isOwnerFromCircle = isOwnerFromCircle;
    }

    public boolean isNewGroupChat() {
        return isNewGroupChat;
    }

    public void setNewGroupChat(boolean isNewGroupChat) {
        this.isNewGroupChat = isNewGroupChat;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public int getTodayMsgCount() {
        return todayMsgCount;
    }

    public void setTodayMsgCount(int todayMsgCount) {
        this.todayMsgCount = todayMsgCount;
    }

    public Gender getLimitedGender() {
        return limitedGender;
    }

    public void setLimitedGender(Gender limitedGender) {
        this.limitedGender = limitedGender;
    }

    public boolean isAllBlocked() {
        return allBlocked;
    }

    public void setAllBlocked(boolean allBlocked) {
        this.allBlocked = allBlocked;
    }

    public boolean isValidationNeeded() {
        return validationNeeded;
    }

    public void setValidationNeeded(boolean validationNeeded) {
        this.validationNeeded = validationNeeded;
    }

    public String getValidationQuestion() {
        return validationQuestion;
    }

    public void setValidationQuestion(String validationQuestion) {
        this.validationQuestion = validationQuestion;
    }

    public Circle getCircle() {
        return circle;
    }

    public void setCircle(Circle circle) {
        this.circle = circle;
    }

    public boolean isCircleLimited() {
        return circleLimited;
    }

    public void setCircleLimited(boolean circleLimited) {
        this.circleLimited = circleLimited;
    }

    public String getGroupOwnerId() {
        return groupOwnerId;
    }

    public void setGroupOwnerId(String groupOwnerId) {
        this.groupOwnerId = groupOwnerId;
    }

    public String getGroupOwnerAvatar() {
        return groupOwnerAvatar;
    }

    public void setGroupOwnerAvatar(String groupOwnerAvatar) {
        this.groupOwnerAvatar = groupOwnerAvatar;
    }

    public int getTransfigurationQuota() {
        return transfigurationQuota;
    }

    public void setTransfigurationQuota(int transfigurationQuota) {
        this.transfigurationQuota = transfigurationQuota;
    }

    public GroupChatImpact getImpact() {
        return impact;
    }

    public void setImpact(GroupChatImpact impact) {
        this.impact = impact;
    }

    /**
     * The getter keeps the is prefix in front of has, so the bean property reads as
     * hasNewChatMemberBan.
     */
    public boolean isHasNewChatMemberBan() {
        return hasNewChatMemberBan;
    }

    public void setHasNewChatMemberBan(boolean hasNewChatMemberBan) {
        this.hasNewChatMemberBan = hasNewChatMemberBan;
    }

}
