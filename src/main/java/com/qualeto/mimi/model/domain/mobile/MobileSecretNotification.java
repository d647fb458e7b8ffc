/*
 * Gathers activity on one secret into a single notification: like, comment and reply counters,
 * flags for which kinds occurred, and a short list of the newest comments. addNewComment keeps
 * that list in descending floor order, capped at NEW_COMMENT_LIMIT entries. The counters only
 * grow, through the incre methods. equals and hashCode cover every field declared here, so two
 * notifications match when their counters, flags, texts and comment lists agree.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class MobileSecretNotification extends AbstractMobileNotification {
  /**
   * Largest number of comments addNewComment keeps; the entry with the lowest floor is dropped
   * first.
   */
  private static final int NEW_COMMENT_LIMIT = 3;
  private String secretId;
  private String content;
  private String imageUrl;
  private boolean aboutLike;
  private boolean aboutComment;
  private int numAboutLike;
  private int numAboutComment;
  private int numAboutReply;
  private boolean subscribed;
  /**
   * Ordered highest floor first; addNewComment relies on that order to find where a new comment
   * goes.
   */
  private LinkedList<MobileComment> newComments = new LinkedList<>();
  private MobileScopedUser loginScopedUser;

  MobileSecretNotification() {}

  /**
   * Starts with no likes, comments or replies and with subscribed true; read is handed to
   * AbstractMobileNotification.
   */
  public MobileSecretNotification(String secretId, String content, 
      String imageUrl, boolean read, MobileScopedUser loginScopedUser) {
    super(read);
    this.secretId = secretId;
    this.content = content;
    this.imageUrl = imageUrl;
    this.loginScopedUser = loginScopedUser;
    this.aboutLike = false;
    this.aboutComment = false;
    this.numAboutLike = 0;
    this.numAboutComment = 0;
    this.numAboutReply = 0;
    this.subscribed = true;
  }

  /**
   * Finds the first comment whose floor is lower than the new one and inserts before it, or
   * appends when none is lower; a comment with an equal floor goes after the existing ones. It
   * then drops the last entry if the list grew past the limit. Example: floors [9,5,2] plus 7
   * become [9,7,5,2], then 2 is dropped, leaving [9,7,5]. Adding 1 to [9,7,5] appends it and
   * removes it again, so the list is unchanged.
   */
  public void addNewComment(MobileComment comment) {
    ListIterator<MobileComment> iterator = newComments.listIterator();
    while(iterator.hasNext()) {
      MobileComment current = iterator.next();
      if (current.getFloor() < comment.getFloor()) {
        // next() has already moved past current, so stepping back makes add() place the comment
        // ahead of it.
        iterator.previous();
        break;
      }
    }
    iterator.add(comment);
    if (newComments.size() > NEW_COMMENT_LIMIT) {
      newComments.pollLast();
    }
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  /**
   * Returns the live list, so edits by a caller change this notification and its hashCode.
   */
  public List<MobileComment> getNewComments() {
    return newComments;
  }

  /**
   * Replaces the list as given, with no check of order or limit; later addNewComment calls assume
   * the new list is already sorted.
   */
  public void setNewComments(LinkedList<MobileComment> newComments) {
    this.newComments = newComments;
  }

  public String getSecretId() {
    return secretId;
  }

  public boolean isAboutLike() {
    return aboutLike;
  }

  public void setAboutLike(boolean aboutLike) {
    this.aboutLike = aboutLike;
  }

  public boolean isAboutComment() {
    return aboutComment;
  }

  public void setAboutComment(boolean aboutComment) {
    this.aboutComment = aboutComment;
  }

  public int getNumAboutLike() {
    return numAboutLike;
  }

  public int getNumAboutComment() {
    return numAboutComment;
  }

  public int getNumAboutReply() {
    return numAboutReply;
  }

  /**
   * Each incre call adds one; no method of this class decrements or resets these counters.
   */
  public void increNumAboutLike() {
    numAboutLike++;
  }

  public void increNumAboutComment() {
    numAboutComment++;
  }

  public void increNumAboutReply() {
    numAboutReply++;
  }

  public boolean isSubscribed() {
    return subscribed;
  }

  public void setSubscribed(boolean subscribed) {
    this.subscribed = subscribed;
  }

  public MobileScopedUser getLoginScopedUser() {
    return loginScopedUser;
  }

  /**
   * Combines the same fields that equals compares, using 1231/1237 for booleans as
   * Boolean.hashCode does. The result changes whenever a counter, flag or comment changes, so an
   * instance must not be mutated while it sits in a hash-based collection.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (aboutComment ? 1231 : 1237);
    result = prime * result + (aboutLike ? 1231 : 1237);
    result = prime * result + ((content == null) ? 0 : content.hashCode());
    result = prime * result + ((imageUrl == null) ? 0 : imageUrl.hashCode());
    result = prime * result + ((loginScopedUser == null) ? 0 : loginScopedUser.hashCode());
    result = prime * result + ((newComments == null) ? 0 : newComments.hashCode());
    result = prime * result + numAboutComment;
    result = prime * result + numAboutLike;
    result = prime * result + numAboutReply;
    result = prime * result + ((secretId == null) ? 0 : secretId.hashCode());
    result = prime * result + (subscribed ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires the exact class, so a subclass instance never equals a MobileSecretNotification.
    if (getClass() != obj.getClass())
      return false;
    MobileSecretNotification other = (MobileSecretNotification) obj;
    if (aboutComment != other.aboutComment)
      return false;
    if (aboutLike != other.aboutLike)
      return false;
    if (content == null) {
      if (other.content != null)
        return false;
    } else if (!content.equals(other.content))
      return false;
    if (imageUrl == null) {
      if (other.imageUrl != null)
        return false;
    } else if (!imageUrl.equals(other.imageUrl))
      return false;
    if (loginScopedUser == null) {
      if (other.loginScopedUser != null)
        return false;
    } else if (!loginScopedUser.equals(other.loginScopedUser))
      return false;
    if (newComments == null) {
      if (other.newComments != null)
        return false;
    } else if (!newComments.equals(other.newComments))
      return false;
    if (numAboutComment != other.numAboutComment)
      return false;
    if (numAboutLike != other.numAboutLike)
      return false;
    if (numAboutReply != other.numAboutReply)
      return false;
    if (secretId == null) {
      if (other.secretId != null)
        return false;
    } else if (!secretId.equals(other.secretId))
      return false;
    if (subscribed != other.subscribed)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "MobileSecretNotification [secretId=" + secretId + ", content="
        + content + ", imageUrl=" + imageUrl + ", aboutLike=" + aboutLike
        + ", aboutComment=" + aboutComment + ", numAboutLike="
        + numAboutLike + ", numAboutComment=" + numAboutComment
        + ", numAboutReply=" + numAboutReply + ", subscribed="
        + subscribed + ", newComments=" + newComments + ", loginScopedUser=" 
        + loginScopedUser + ", super=" + super.toString() + "]";
  }
}
