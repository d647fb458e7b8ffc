/*
 * Carries one group chat's data for the mobile model: descriptive text, entry rules (password and
 * hint, validation question, gender and circle limits), member counts and flags tied to the
 * viewing user. The id goes to MobileChat through super, and the long constructor fills every
 * other field. organizationLimited is the only field it derives rather than copies. Some fields
 * have setters for later updates, while others, such as name, capacity and circleLimited, can only
 * come from the constructor.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;
import java.util.Date;

public class MobileGroupChat extends MobileChat implements Serializable {
  /**
   * Fixed serialization id; changing it makes instances serialized under the old value fail to
   * deserialize with InvalidClassException.
   */
  private static final long serialVersionUID = 5797623172594060897L;
  
  String name;
  String description;
  String icon;
  String password;
  String passwordHint;
  
  /**
   * Stored independently of password; nothing in this class ties whether a password is required to
   * whether one is set.
   */
  boolean needPassword;
  boolean isOwner;
  /**
   * setMemberCount takes any int; this class makes no check against capacity.
   */
  int memberCount;
  int capacity;
  /**
   * Boxed so it can be null as well as true or false; unboxing a null result of
   * getNotifyNewMessage throws NullPointerException.
   */
  Boolean notifyNewMessage;
  MobileGroupMemberStatus status;
  
  MobileScopedUser user;
  
  int memberFromCircleCount;
  boolean isOwnerFromCircle;
  boolean isNewGroupChat;
  
  Date creationTime;
  
  /**
   * Still assigned by the constructor and printed by toString; whether it is null at construction
   * decides organizationLimited.
   */
  @Deprecated
  MobileOrganization organization;
  int todayMsgCount;
  
  MobileGender limitedGender;
  
  boolean allBlocked;

  boolean validationNeeded;
  String  validationQuestion;

  /**
   * Has no setter; its value comes only from the long constructor, computed from organization and
   * circleLimited.
   */
  @Deprecated
  boolean organizationLimited;

  boolean circleLimited;
  MobileCircle circle;

  /**
   * Leaves every field at its Java default: null references, false and 0.
   */
  MobileGroupChat() {}

  public MobileGroupChat(String id) {
    super(id);
  }

  /**
   * Takes every field by position, with many adjacent int and boolean parameters (memberCount and
   * capacity; circleLimited, allBlocked and validationNeeded), so swapping two of them still
   * compiles. circle comes right after organization here, not last as in the field list.
   */
  public MobileGroupChat(String id, String name, String description,
      String icon, String password, String passwordHint, boolean needPassword,
      boolean isOwner, int memberCount, int capacity,
      Boolean notifyNewMessage, MobileGroupMemberStatus status, MobileScopedUser user, int memberFromCircleCount, boolean isOwnerFromCircle, boolean isNewGroupChat, Date creationTime, 
      MobileOrganization organization, MobileCircle circle, int todayMsgCount, MobileGender limitedGender, boolean circleLimited, boolean allBlocked, boolean validationNeeded, String validationQuestion) {
    super(id);
    this.name = name;
    this.description = description;
    this.icon = icon;
    this.password = password;
    this.passwordHint = passwordHint;
    this.needPassword = needPassword;
    this.isOwner = isOwner;
    this.memberCount = memberCount;
    this.capacity = capacity;
    this.notifyNewMessage = notifyNewMessage;
    this.status = status;
    this.user = user;
    this.memberFromCircleCount = memberFromCircleCount;
    this.isOwnerFromCircle = isOwnerFromCircle;
    this.isNewGroupChat = isNewGroupChat;
    this.creationTime = creationTime;
    this.organization = organization;
    this.todayMsgCount = todayMsgCount;
    this.limitedGender = limitedGender;
    this.allBlocked = allBlocked;
    this.validationNeeded = validationNeeded;
    this.validationQuestion = validationQuestion;
    // organizationLimited copies circleLimited only when an organization is given. With
    // organization null and circleLimited true it is false; with a non-null organization and
    // circleLimited true it is true.
    this.organizationLimited = organization == null ? false : circleLimited;
    this.circleLimited = circleLimited;
    this.circle = circle;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getIcon() {
    return icon;
  }

  public String getPassword() {
    return password;
  }

  public String getPasswordHint() {
    return passwordHint;
  }

  public boolean isOwner() {
    return isOwner;
  }

  public boolean isNeedPassword() {
    return needPassword;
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

  public Boolean getNotifyNewMessage() {
    return notifyNewMessage;
  }

  public void setNotifyNewMessage(Boolean notifyNewMessage) {
    this.notifyNewMessage = notifyNewMessage;
  }
  
  public MobileGroupMemberStatus getStatus() {
    return status;
  }

  public MobileScopedUser getUser() {
    return user;
  }

  public void setUser(MobileScopedUser user) {
    this.user = user;
  }
  
  public void setStatus(MobileGroupMemberStatus status) {
    this.status = status;
  }

  public int getMemberFromCircleCount() {
    return memberFromCircleCount;
  }

  public boolean isOwnerFromCircle() {
    return isOwnerFromCircle;
  }

  public boolean isNewGroupChat() {
    return isNewGroupChat;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  public MobileOrganization getOrganization() {
    return organization;
  }

  /**
   * Replaces organization without recomputing organizationLimited, which keeps the value derived
   * at construction.
   */
  public void setOrganization(MobileOrganization organization) {
    this.organization = organization;
  }

  public int getTodayMsgCount() {
    return todayMsgCount;
  }

  public void setTodayMsgCount(int todayMsgCount) {
    this.todayMsgCount = todayMsgCount;
  }

  public MobileGender getLimitedGender() {
    return limitedGender;
  }

  public void setLimitedGender(MobileGender limitedGender) {
    this.limitedGender = limitedGender;
  }
  
  public boolean isOrganizationLimited() {
    return organizationLimited;
  }
  
  public boolean isAllBlocked() {
    return allBlocked;
  }

  public void setAllBlocked(boolean allBlocked) {
    this.allBlocked = allBlocked;
  }

  public boolean validationNeeded() {
    return this.validationNeeded;
  }

  public void setValidationNeeded(boolean validationNeeded) {
    this.validationNeeded = validationNeeded;
  }

  public String getValidationQuestion() {
    return validationQuestion;
  }

  /**
   * Sets validationQuestion only; validationNeeded is changed separately through
   * setValidationNeeded.
   */
  public void setValidationQuestionn(String validationQuestion) {
    this.validationQuestion = validationQuestion;
  }

  public MobileCircle getCircle() {
    return circle;
  }

  public void setCircle(MobileCircle circle) {
    this.circle = circle;
  }

  public boolean isCircleLimited() {
    return circleLimited;
  }

  @Override
  public String toString() {
    // Lists every field of this class and then appends MobileChat's own text through
    // super.toString().
    return "MobileGroupChat [name=" + name + ", description=" + description + ", icon=" + icon + ", password=" + password + ", passwordHint=" + passwordHint + ", status=" + status + ", needPassword="
        + needPassword + ", isOwner=" + isOwner + ", memberCount=" + memberCount + ", capacity=" + capacity + ", notifyNewMessage=" + notifyNewMessage + ", user=" + user + ", memberFromCircleCount=" + memberFromCircleCount + ", isOwnerFromCircle=" + isOwnerFromCircle + ", isNewGroupChat=" + isNewGroupChat + ", creationTime=" + creationTime + ", organization=" + organization + ", todayMsgCount=" + todayMsgCount + ", limitedGender=" + limitedGender + ", organizationLimited=" + organizationLimited + ", allBlocked=" + allBlocked + ", validationNeeded=" + validationNeeded + ", validationQuestion=" + validationQuestion + ", circle=" + circle + ", circleLimited=" + circleLimited + ", super=" + super.toString() + "]";
  }
}
