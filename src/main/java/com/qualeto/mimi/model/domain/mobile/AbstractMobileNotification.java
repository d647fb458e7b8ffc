package com.qualeto.mimi.model.domain.mobile;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Base of the notifications in the notification list. MINIMAL_CLASS lets Jackson rebuild the
 * subclass from the JSON.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public abstract class AbstractMobileNotification {
  private boolean read;

  AbstractMobileNotification() {}

  public AbstractMobileNotification(boolean read) {
    this.read = read;
  }

  public boolean isRead() {
    return read;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  @Override
  public String toString() {
    return "AbstractMobileNotification [read=" + read + "]";
  }
}
