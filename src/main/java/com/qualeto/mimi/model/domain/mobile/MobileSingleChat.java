/*
 * Abstract base for one-to-one chats. It adds to MobileChat a remark, a block flag for each
 * direction, the other participant and a countdown with its total length.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;

public abstract class MobileSingleChat extends MobileChat implements Serializable {
  private static final long serialVersionUID = 4499065473743989008L;

  /**
   * Package-private, so subclasses in this package such as MobileSecretChat read and set these
   * fields directly.
   */
  String remark;
  boolean blockedByConverser;
  boolean blockedByLoginUser;
  /**
   * Boxed so it stays null until setRemainTimeInMs gives it a value.
   */
  Long remainTimeInMs;
  /**
   * Defaults to 300*1000 = 300,000 ms, five minutes; unlike in MobileSecret, setTotalTimeInMs can
   * change this total.
   */
  long totalTimeInMs = 300 * 1000;
  MobileScopedUser converser;

  MobileSingleChat() {}

  /**
   * Protected, so only subclasses and this package can build a chat; the id is passed up to
   * MobileChat.
   */
  protected MobileSingleChat(String id) {
    super(id);
  }
  
  public String getRemark() {
    return remark;
  }

  public Long getRemainTimeInMs() {
    return remainTimeInMs;
  }

  public long getTotalTimeInMs() {
    return totalTimeInMs;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }

  public void setBlockedByLoginUser(boolean blockedByLoginUser) {
    this.blockedByLoginUser = blockedByLoginUser;
  }

  public void setRemainTimeInMs(Long remainTimeInMs) {
    this.remainTimeInMs = remainTimeInMs;
  }

  public void setTotalTimeInMs(long totalTimeInMs) {
    this.totalTimeInMs = totalTimeInMs;
  }

  public MobileScopedUser getConverser() {
    return converser;
  }

  public void setConverser(MobileScopedUser converser) {
    this.converser = converser;
  }

  public boolean isBlockedByConverser() {
    return blockedByConverser;
  }

  public void setBlockedByConverser(boolean blockedByConverser) {
    this.blockedByConverser = blockedByConverser;
  }

  public boolean isBlockedByLoginUser() {
    return blockedByLoginUser;
  }

  @Override
  public String toString() {
    return "MobileSingleChat [remark=" + remark + ", blockedByConverser="
        + blockedByConverser + ", blockedByLoginUser=" + blockedByLoginUser
        + ", remainTimeInMs=" + remainTimeInMs + ", totalTimeInMs="
        + totalTimeInMs + ", converser=" + converser + ", super="
        + super.toString() + "]";
  }
}
