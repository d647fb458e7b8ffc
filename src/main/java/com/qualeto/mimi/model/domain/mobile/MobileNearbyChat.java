/*
 * Extends MobileSingleChat with the MobileNearbyUser on the other side of the chat and three
 * flags: nearbyDiscoverable, knockAccepted and startedByLoginUser. The constructor sets all of
 * them, and setters can change them later.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileNearbyChat extends MobileSingleChat {
  private static final long serialVersionUID = -1899062123342863195L;
  
  private MobileNearbyUser nearbyConverser;
  private boolean nearbyDiscoverable;
  /**
   * Boxed, so the constructor can leave it null; getStartedByLoginUser then returns null.
   */
  private Boolean startedByLoginUser;
  private boolean knockAccepted;
  
  MobileNearbyChat() {
  }

  /**
   * Parameters run nearbyDiscoverable, knockAccepted, startedByLoginUser, unlike the field order,
   * so adjacent boolean arguments must be passed in this order.
   */
  public MobileNearbyChat(String id, MobileNearbyUser nearbyConverser, boolean nearbyDiscoverable, boolean knockAccepted, Boolean startedByLoginUser) {
    super(id);
    this.nearbyConverser = nearbyConverser;
    this.nearbyDiscoverable = nearbyDiscoverable;
    this.startedByLoginUser = startedByLoginUser;
    this.knockAccepted = knockAccepted;
  }

  public MobileNearbyUser getNearbyConverser() {
    return nearbyConverser;
  }

  public boolean isNearbyDiscoverable() {
    return nearbyDiscoverable;
  }
  
  public boolean getKnockAccepted() {
    return knockAccepted;
  }

  public void setKnockAccepted(boolean knockAccepted) {
    this.knockAccepted = knockAccepted;
  }
  
  public Boolean getStartedByLoginUser() {
    return startedByLoginUser;
  }

  /**
   * Takes a primitive boolean, so once called the field can no longer be reset to null.
   */
  public void setStartedByLoginUser(boolean startedByLoginUser) {
    this.startedByLoginUser = startedByLoginUser;
  }
  
  public void setNearbyDiscoverable(boolean nearbyDiscoverable){
    this.nearbyDiscoverable = nearbyDiscoverable;
  }

  @Override
  public String toString() {
    return "MobileNearbyChat [nearbyConverser=" + nearbyConverser + ", nearbyDiscoverable=" + nearbyDiscoverable + ", knockAccepted=" + knockAccepted + ", startedByLoginUser=" + startedByLoginUser
        + ", super=" + super.toString() + "]";
  }
}
