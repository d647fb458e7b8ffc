/*
 * Pairs a scoped user with a count of inactive days, set through the public constructor and read
 * back through getters only.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileInactiveMember {
  private MobileScopedUser user;
  private long inactiveDays;

  MobileInactiveMember() {
  }

  public MobileInactiveMember(MobileScopedUser user, long inactiveDays) {
    this.user = user;
    this.inactiveDays = inactiveDays;
  }

  public MobileScopedUser getUser() {
    return user;
  }

  public long getInactiveDays() {
    return inactiveDays;
  }

  @Override
  public String toString() {
    return "MobileInactiveMember [user=" + user + ", inactiveDays=" + inactiveDays + "]";
  }
}
