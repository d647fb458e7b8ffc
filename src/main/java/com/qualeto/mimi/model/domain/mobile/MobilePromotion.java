/*
 * Carries one promotion's display and sharing data: text and an image for showing it, separate
 * text and an image for sharing, a target url and a display position. The constructor fixes every
 * field except displayPosition, which has a setter so the slot can be reassigned after the
 * promotion is built.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;

public class MobilePromotion implements Serializable {
  private static final long serialVersionUID = -4300220504110605927L;
  private String id;
  private String content;
  private String shareContent;
  private MobileImage image;
  private MobileImage shareImage;
  private String reason;
  private int displayPosition;
  private String url;
  private boolean openInterior;
  private String sharePath;
  private boolean shareable;
  
  /**
   * Package-private no-argument constructor; leaves every reference null, displayPosition 0 and
   * both flags false.
   */
  MobilePromotion() {}
  
  /**
   * Arguments are stored as given, with no checks. content/shareContent and image/shareImage are
   * adjacent pairs of the same type, so swapping them still compiles.
   */
  public MobilePromotion(String id, String content, String shareContent,
      MobileImage image, MobileImage shareImage, String reason,
      int displayPosition, String url, boolean openInterior,
      String sharePath, boolean shareable) {
    this.id = id;
    this.content = content;
    this.shareContent = shareContent;
    this.image = image;
    this.shareImage = shareImage;
    this.reason = reason;
    this.displayPosition = displayPosition;
    this.url = url;
    this.openInterior = openInterior;
    this.sharePath = sharePath;
    this.shareable = shareable;
  }

  public String getId() {
    return id;
  }

  public String getContent() {
    return content;
  }

  public String getShareContent() {
    return shareContent;
  }

  public MobileImage getImage() {
    return image;
  }

  public MobileImage getShareImage() {
    return shareImage;
  }

  public String getReason() {
    return reason;
  }

  public int getDisplayPosition() {
    return displayPosition;
  }

  public void setDisplayPosition(int displayPosition) {
    this.displayPosition = displayPosition;
  }

  public String getUrl() {
    return url;
  }

  public boolean isOpenInterior() {
    return openInterior;
  }

  public String getSharePath() {
    return sharePath;
  }

  public boolean isShareable() {
    return shareable;
  }

  /**
   * Prints all eleven fields, using MobileImage.toString for both images.
   */
  @Override
  public String toString() {
    return "MobilePromotion [id=" + id + ", content=" + content
        + ", shareContent=" + shareContent + ", image=" + image
        + ", shareImage=" + shareImage + ", reason=" + reason
        + ", displayPosition=" + displayPosition + ", url=" + url
        + ", openInterior=" + openInterior + ", sharePath=" + sharePath
        + ", shareable=" + shareable + "]";
  } 
}
