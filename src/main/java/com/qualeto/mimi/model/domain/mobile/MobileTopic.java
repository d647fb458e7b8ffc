package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;

public class MobileTopic implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String name;
  private String imageUrl;

  MobileTopic() {}

  public MobileTopic(String id, String name, String imageUrl) {
    this.id = id;
    this.name = name;
    this.imageUrl = imageUrl;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  @Override
  public String toString() {
    return "MobileTopic [id=" + id + ", name=" + name + ", imageUrl=" + imageUrl + "]";
  }
}
