/*
 * Describes one image search result: full image url and referer, optional pixel size, and optional
 * thumbnail url and referer. Both four-argument constructors delegate to the six-argument one. One
 * leaves the thumbnail fields null and the other leaves width and height null, which the fluent
 * setters can fill in later.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileImageSearch {
  private String url;
  private String referer;
  private Integer width;
  private Integer height;
  private String thumbUrl;
  private String thumbReferer;

  MobileImageSearch() {
  }

  public MobileImageSearch(String url, String referer, Integer width, Integer height) {
    this(url, referer, width, height, null, null);
  }

  public MobileImageSearch(String url, String referer, Integer width, Integer height, String thumbUrl, String thumbReferer) {
    this.url = url;
    this.referer = referer;
    this.width = width;
    this.height = height;
    this.thumbUrl = thumbUrl;
    this.thumbReferer = thumbReferer;
  }

  public MobileImageSearch(String url, String referer, String thumbUrl, String thumbReferer) {
    this(url, referer, null, null, thumbUrl, thumbReferer);
  }

  public String getUrl() {
    return url;
  }

  public String getReferer() {
    return referer;
  }

  /**
   * Unboxes width, so it throws NullPointerException when width is null, as after the
   * thumbnail-only constructor; check isValid first.
   */
  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Requires url, referer and a non-null, non-zero size. An instance built with width 0 is
   * invalid. A thumbnail-only one becomes valid after setWidth(640).setHeight(480), provided url
   * and referer are non-null.
   */
  public boolean isValid() {
    return url != null && referer != null && width != null && height != null && width != 0 && height != 0;
  }

  public String getThumbUrl() {
    return thumbUrl;
  }

  public String getThumbReferer() {
    return thumbReferer;
  }

  @Override
  public String toString() {
    return "MobileImageSearch [url=" + url + ", referer=" + referer + ", width=" + width + ", height=" + height
        + ", thumbUrl=" + thumbUrl + ", thumbReferer=" + thumbReferer + "]";
  }

  /**
   * Returns this so size setters can be chained.
   */
  public MobileImageSearch setHeight(Integer height) {
    this.height = height;
    return this;
  }

  public MobileImageSearch setWidth(Integer width) {
    this.width = width;
    return this;
  }
}
