package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;

/**
 * A category of the group chat square.
 */
public class MobileSquareGroupChatCategory implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String name;

  MobileSquareGroupChatCategory() {}

  public MobileSquareGroupChatCategory(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "MobileSquareGroupChatCategory [id=" + id + ", name=" + name + "]";
  }
}
