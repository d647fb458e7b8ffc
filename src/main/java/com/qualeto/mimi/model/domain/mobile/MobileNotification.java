/*
 * Deprecated notification for the item identified by secretId. It combines content and image with
 * read and subscription state, like and comment markers with their counts, and a short list of new
 * comments. addNewComment keeps those comments ordered by floor and capped. orderId is left out of
 * Jackson JSON yet still counts in equals, hashCode and toString.
 */
package com.qualeto.mimi.model.domain.mobile;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

@Deprecated
public class MobileNotification {

  /**
   * addNewComment removes one entry from the end whenever the list grows past this size.
   */
  private static final int NEW_COMMENT_LIMIT = 3;
  /**
   * Excluded from Jackson serialization, and no constructor sets it, so it is 0 until setOrderId.
   */
  @JsonIgnore
  private long orderId;
  private LinkedList<MobileComment> newComments;
  private String secretId;
  private String content;
  private String imageUrl;
  private boolean read;
  private boolean subscribed;
  private boolean aboutLike;
  private boolean aboutComment;
  private int numAboutLike;
  private int numAboutComment;

  MobileNotification() {
    newComments = new LinkedList<MobileComment>();
  }

  /**
   * Starts both like and comment markers false, with zero counts and orderId at 0.
   */
  public MobileNotification(String secretId, String content,
      String imageUrl, boolean read, boolean subscribed) {
    newComments = new LinkedList<MobileComment>();
    this.secretId = secretId;
    this.content = content;
    this.imageUrl = imageUrl;
    this.read = read;
    this.subscribed = subscribed;
    this.aboutLike = false;
    this.aboutComment = false;
    this.numAboutLike = 0;
    this.numAboutComment = 0;
  }

  public MobileNotification(String secretId, String content,
      String imageUrl, boolean read, boolean aboutLike, boolean aboutComment, int numAboutLike, int numAboutComment, boolean subscribed) {
    // Chains to the five-argument constructor, then overwrites the like and comment markers and
    // counts with the given values.
    this(secretId, content, imageUrl, read, subscribed);
    this.aboutLike = aboutLike;
    this.aboutComment = aboutComment;
    this.numAboutLike = numAboutLike;
    this.numAboutComment = numAboutComment;
    this.subscribed = subscribed;
  }

  /**
   * Inserts comment before the first entry with a higher floor, so the list stays in ascending
   * floor order and equal floors keep insertion order. previous() steps back so add lands before
   * that entry, and if the list then holds more than three, pollLast drops the highest floor.
   * Example: floors 2, 5, 9 plus 4 become 2, 4, 5, 9, then 2, 4, 5. Adding 10 to 2, 4, 5 appends
   * it and removes it at once, so only the lowest floors are kept. This relies on the list already
   * being sorted.
   */
  public void addNewComment(MobileComment comment) {
    ListIterator<MobileComment> it = newComments.listIterator();
    while (it.hasNext()) {
      MobileComment c = it.next();
      if (comment.getFloor() < c.getFloor()) {
        it.previous();
        break;
      }
    }
    it.add(comment);

    if (newComments.size() > NEW_COMMENT_LIMIT) {
      newComments.pollLast();
    }
  }

  /**
   * Returns the internal list itself, so changes made by callers alter this notification and its
   * hashCode.
   */
  public List<MobileComment> getNewComments() {
    return newComments;
  }

  /**
   * Replaces the list as given, with no sorting or trimming; a null list makes the next
   * addNewComment throw NullPointerException.
   */
  public void setNewComments(LinkedList<MobileComment> newComments) {
    this.newComments = newComments;
  }

  public String getSecretId() {
    return secretId;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  public boolean isAboutLike() {
    return this.aboutLike;
  }

  public void setAboutLike(boolean aboutLike) {
    this.aboutLike = aboutLike;
  }

  public boolean isAboutComment() {
    return this.aboutComment;
  }

  public void setAboutComment(boolean aboutComment) {
    this.aboutComment = aboutComment;
  }

  public boolean isRead() {
    return read;
  }

  public String getContent() {
    return content;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public int getNumAboutLike() {
    return this.numAboutLike;
  }

  public int getNumAboutComment() {
    return this.numAboutComment;
  }

  /**
   * Plain int increment; past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
   */
  public void increNumAboutLike() {
    numAboutLike++;
  }

  public void increNumAboutComment() {
    numAboutComment++;
  }

  public boolean isSubscribed() {
    return this.subscribed;
  }

  public void setSubscribed(boolean subscribed) {
    this.subscribed = subscribed;
  }
  
  public long getOrderId() {
    return this.orderId;
  }
  
  public void setOrderId(long orderId) {
    this.orderId = orderId;
  }

  @Override
  public int hashCode() {
    // Combines the same fields equals compares. Booleans use 1231 and 1237 as Boolean.hashCode
    // does, and orderId's high and low halves are folded as Long.hashCode does. A field added to
    // one method must be added to the other.
    final int prime = 31;
    int result = 1;
    result = prime * result + (aboutComment ? 1231 : 1237);
    result = prime * result + (aboutLike ? 1231 : 1237);
    result = prime * result + ((content == null) ? 0 : content.hashCode());
    result = prime * result + ((imageUrl == null) ? 0 : imageUrl.hashCode());
    result = prime * result + ((newComments == null) ? 0 : newComments.hashCode());
    result = prime * result + numAboutComment;
    result = prime * result + numAboutLike;
    result = prime * result + (int) (orderId ^ (orderId >>> 32));
    result = prime * result + (read ? 1231 : 1237);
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
    // Comparing getClass means a subclass instance never equals a plain MobileNotification.
    if (getClass() != obj.getClass())
      return false;
    MobileNotification other = (MobileNotification) obj;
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
    if (newComments == null) {
      if (other.newComments != null)
        return false;
    } else if (!newComments.equals(other.newComments))
      return false;
    if (numAboutComment != other.numAboutComment)
      return false;
    if (numAboutLike != other.numAboutLike)
      return false;
    if (orderId != other.orderId)
      return false;
    if (read != other.read)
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
    return "MobileNotification [secretId=" + secretId + ", content="
        + content + ", imageUrl=" + imageUrl + ", read=" + read
        + ", aboutLike=" + aboutLike + ", aboutComment=" + aboutComment
        + ", numAboutLike=" + numAboutLike + ", numAboutComment="
        + numAboutComment + ", subscribed=" + subscribed
        + ", newComments=" + newComments + ", orderId=" + orderId
        + "]";
  }

}
