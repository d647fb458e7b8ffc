package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;

public class MobileImage implements Serializable {
  private static final long serialVersionUID = 1L;
  private String url;
  private int width;
  private int height;

  MobileImage() {}

  public MobileImage(String url, int width, int height) {
    this.url = url;
    this.width = width;
    this.height = height;
  }

  public String getUrl() {
    return url;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  @Override
  public String toString() {
    return "MobileImage [url=" + url + ", width=" + width + ", height=" + height + "]";
  }
}
