/*
 * A single chat tied to one secret. It adds the secret's id, content and image url, an owner flag
 * and an all-blocked flag to the chat state inherited from MobileSingleChat.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;

public class MobileSecretChat extends MobileSingleChat implements Serializable {
  private static final long serialVersionUID = 8916683249668566338L;
  /**
   * Package-private fields, reachable directly from this package.
   */
  String secretId;
  String secretContent;
  String secretImageUrl;
  /**
   * Not set by any constructor; stays false until setAllBlocked is called.
   */
  boolean allBlocked;
  boolean isSecretOwner;

  MobileSecretChat() {}

  /**
   * The title argument is ignored; this only forwards to the five-argument constructor.
   */
  @Deprecated
  public MobileSecretChat(String id, String secretId, String secretContent,
      String secretImageUrl, String title, boolean isSecretOwner) {
    this(id, secretId, secretContent, secretImageUrl, isSecretOwner);
  }

  public MobileSecretChat(String id, String secretId, String secretContent,
      String secretImageUrl, boolean isSecretOwner) {
    super(id);

    this.secretId = secretId;
    this.secretContent = secretContent;
    this.secretImageUrl = secretImageUrl;
    this.isSecretOwner = isSecretOwner;
  }

  public String getSecretId() {
    return secretId;
  }

  public String getSecretContent() {
    return secretContent;
  }

  public String getSecretImageUrl() {
    return secretImageUrl;
  }

  public boolean isAllBlocked() {
    return allBlocked;
  }

  public boolean isSecretOwner() {
    return isSecretOwner;
  }

  public void setAllBlocked(boolean allBlocked) {
    this.allBlocked = allBlocked;
  }

  /**
   * Prints only the fields declared in this class.
   */
  @Override
  public String toString() {
    return "MobileSecretChat [secretId=" + secretId + ", secretContent="
        + secretContent + ", secretImageUrl=" + secretImageUrl
        + ", allBlocked=" + allBlocked + ", isSecretOwner="
        + isSecretOwner + "]";
  }
}
