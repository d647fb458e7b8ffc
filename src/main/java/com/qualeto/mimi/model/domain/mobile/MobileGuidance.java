package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;

/**
 * A guidance card: a suggested topic with its text, a short form of it and an image.
 */
public class MobileGuidance implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String content;
  private String briefContent;
  private String imageUrl;

  MobileGuidance() {}

  public MobileGuidance(String id, String content, String imageUrl) {
    this.id = id;
    this.content = content;
    this.imageUrl = imageUrl;
  }

  public String getId() {
    return id;
  }

  public String getContent() {
    return content;
  }

  public String getBriefContent() {
    return briefContent;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  @Override
  public String toString() {
    return "MobileGuidance [id=" + id + ", content=" + content + ", briefContent=" + briefContent + ", imageUrl=" + imageUrl + "]";
  }
}
