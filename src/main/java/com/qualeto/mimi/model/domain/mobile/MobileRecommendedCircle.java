/*
 * Wraps a MobileCircle with two flags set at construction, isNew and isAdded, which are read-only
 * since no setters exist.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileRecommendedCircle {
  private MobileCircle circle;
  private boolean isNew;
  private boolean isAdded;

  /**
   * Package-private; leaves circle null and both flags false.
   */
  MobileRecommendedCircle() {}
  
  public MobileRecommendedCircle(MobileCircle circle, boolean isNew, 
      boolean isAdded) {
    this.circle = circle;
    this.isNew = isNew;
    this.isAdded = isAdded;
  }

  public MobileCircle getCircle() {
    return circle;
  }

  public boolean isNew() {
    return isNew;
  }

  public boolean isAdded() {
    return isAdded;
  }

  @Override
  public String toString() {
    return "MobileRecommendedCircle [circle=" + circle + ", isNew=" + isNew
        + ", isAdded=" + isAdded + "]";
  }
}
