/*
 * Extends MobileCircle with an organization kind and a MobileCircleStatus, both of which setters
 * can reassign after construction. toString appends the inherited text so the circle's own fields
 * also show.
 */
package com.qualeto.mimi.model.domain.mobile;

import com.qualeto.mimi.model.domain.mobile.status.MobileCircleStatus;

public class MobileOrganizationV2 extends MobileCircle {
  private static final long serialVersionUID = -1720609833248257588L;
  private MobileOrganizationType type;
  private MobileCircleStatus status;

  public MobileOrganizationV2() {
  }

  public MobileOrganizationV2(String id, String name, MobileOrganizationType type, 
          MobileCircleStatus status, boolean img) {
    // id, name and img go to MobileCircle unchanged; only type and status are stored here.
    super(id, name, img);
    this.type = type;
    this.status = status;
  }

  public MobileOrganizationType getType() {
    return type;
  }

  public void setType(MobileOrganizationType type) {
    this.type = type;
  }

  public MobileCircleStatus getStatus() {
    return status;
  }

  public void setStatus(MobileCircleStatus status) {
    this.status = status;
  }

  @Override
  public String toString() {
    return "MobileOrganizationV2 [type=" + type + ", status=" + status + ", super=" + super.toString() + "]";
  }
}
