package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;

public class MobileVoice implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String url;
  private int duration;

  MobileVoice() {}

  public MobileVoice(String id, String url, int duration) {
    this.id = id;
    this.url = url;
    this.duration = duration;
  }

  public String getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  public int getDuration() {
    return duration;
  }

  @Override
  public String toString() {
    return "MobileVoice [id=" + id + ", url=" + url + ", duration=" + duration + "]";
  }
}
