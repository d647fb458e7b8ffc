/*
 * Abstract base for previews that carry an unread-message count and an ordering time, sorted
 * newest first by that time.
 */
package com.qualeto.mimi.model.domain.mobile;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Date;

/**
 * Jackson writes a type id with each preview so the concrete subclass can be restored from JSON.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.MINIMAL_CLASS)
public abstract class MobilePreview implements Serializable, Comparable<MobilePreview> {
  private static final long serialVersionUID = 8669528005273060856L;
  private long unreadMsgCount;
  private Date orderTime;

  MobilePreview() {}
  public MobilePreview(long unreadMsgCount, Date orderTime) {
    this.unreadMsgCount = unreadMsgCount;
    this.orderTime = orderTime;
  }

  public long getUnreadMsgCount() {
    return unreadMsgCount;
  }

  public void setUnreadMsgCount(long unreadMsgCount) {
    this.unreadMsgCount = unreadMsgCount;
  }

  public Date getOrderTime() {
    return orderTime;
  }

  public void setOrderTime(Date orderTime) {
    this.orderTime = orderTime;
  }

  @Override
  public String toString() {
    return "MobilePreview [unreadMsgCount=" + unreadMsgCount + ", orderTime=" + orderTime + "]";
  }
  
  /**
   * Compares other against this, which reverses Date order: a preview at 11:00 sorts before one at
   * 10:00. Both orderTime values must be non-null, or a NullPointerException is thrown.
   */
  public int compareTo(MobilePreview other) {
    return other.orderTime.compareTo(orderTime);
  }
}
