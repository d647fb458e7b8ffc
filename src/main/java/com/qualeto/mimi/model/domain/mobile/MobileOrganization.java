/*
 * Deprecated serializable value naming an organization by id, name and type; MobileGroupChat still
 * holds one and derives organizationLimited from whether it is null.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;

@Deprecated
public class MobileOrganization implements Serializable {
  private static final long serialVersionUID = -89409580964555504L;

  private String id;
  private String name;
  private MobileOrganizationType type;

  /**
   * Public no-arg constructor leaves id, name and type null.
   */
  public MobileOrganization() {

  }

  public MobileOrganization(String id, String name, MobileOrganizationType type) {
    this.id = id;
    this.name = name;
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public MobileOrganizationType getType() {
    return type;
  }

  @Override
  public String toString() {
    return "MobileOrganization [id=" + id + ", name=" + name + ", type=" + type + "]";
  }
}
