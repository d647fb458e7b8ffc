/*
 * Holds a group chat's message like count, an optional rank and a vip flag; it has no setters, so
 * values come from the public constructor.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileGroupChatImpact {
  long msgLikeCount;
  /**
   * Boxed Long, so rank may be null where msgLikeCount cannot.
   */
  Long rank;
  boolean vip;

  MobileGroupChatImpact() {
  }

  public MobileGroupChatImpact(long msgLikeCount, Long rank, boolean vip) {
    this.msgLikeCount = msgLikeCount;
    this.rank = rank;
    this.vip = vip;
  }

  public long getMsgLikeCount() {
    return msgLikeCount;
  }

  public Long getRank() {
    return rank;
  }

  public boolean isVip() {
    return vip;
  }

  @Override
  public String toString() {
    return "MobileGroupChatImpact [msgLikeCount=" + msgLikeCount + ", rank=" + rank + ", vip=" + vip + "]";
  }
}
