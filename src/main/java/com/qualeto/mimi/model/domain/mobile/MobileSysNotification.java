package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;
import java.util.Date;

/**
 * A notice from the system to the user, with a title, its text and the time it was made.
 */
public class MobileSysNotification implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String title;
  private String content;
  private Date creationTime;

  MobileSysNotification() {}

  public MobileSysNotification(String id, String title, String content, Date creationTime) {
    this.id = id;
    this.title = title;
    this.content = content;
    this.creationTime = creationTime;
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  @Override
  public String toString() {
    return "MobileSysNotification [id=" + id + ", title=" + title + ", content=" + content + ", creationTime=" + creationTime + "]";
  }
}
