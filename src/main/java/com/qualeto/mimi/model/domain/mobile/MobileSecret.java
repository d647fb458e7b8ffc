/*
 * Data for a single secret in a feed: its content and images, like, dislike and comment counters,
 * flags about the current viewer, the circle it belongs to and an optional countdown. The
 * constructor sets identity, content and permission fields; setters fill counters, viewer flags,
 * author details and labels afterwards. Commenting permission is held as a pair, canComment and
 * canNotCommentReason, which setCanNotComment keeps in step by deriving the flag from the reason.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.List;

public class MobileSecret implements MobileFeed {
  /**
   * 3600*1000 = 3,600,000 ms, one hour; the product fits in int before widening to long.
   */
  public final static long TOTAL_TIME_IN_MS = 3600*1000;
  /**
   * protected, so subclasses and classes in this package can read and write these fields directly,
   * bypassing setters.
   */
  protected String id;
  protected String content;
  protected String imageUrl;
  private MobileImage image;
  private MobileImage thumbnail;
  @Deprecated
  protected String source;
  protected long likedCounts;
  protected long commentCounts;
  protected boolean likedByCurUser;
  /**
   * Never assigned on its own: setCanNotComment derives it, true only when the reason is null.
   */
  protected boolean canComment;
  private boolean isAuthor;
  private boolean subscribed;
  private boolean allowConversation;
  /**
   * Boxed so it can be null when no countdown has been set; toString then prints null.
   */
  private Long remainTimeInMs;
  /**
   * Has no setter, so every instance reports TOTAL_TIME_IN_MS; nothing in this class ties
   * remainTimeInMs to it.
   */
  private long totalTimeInMs = TOTAL_TIME_IN_MS;
  private MobileCanNotCommentReason canNotCommentReason;
  @Deprecated
  private MobileFeedDisplayReason mobileFeedDisplayReason;
  private boolean strangerEnabled;
  private MobileCircle circle;
  private MobileOrganizationV2 authorOrg;
  private boolean isFromFriend;
  private boolean canTransfigure;
  private long dislikedCounts;
  private boolean dislikedByCurUser;
  private List<String> labels;
  private MobileScopedUser authorScopedUser;
  private String foldReason;
  private String distance;

  /**
   * Skips setCanNotComment, so canComment starts false while canNotCommentReason is null, until
   * setCanNotComment is called.
   */
  public MobileSecret() {}

  public MobileSecret(String id, String content, String imageUrl, 
      MobileImage image, MobileImage thumbnail,
      String source, boolean subscribed,
      MobileFeedDisplayReason mobileFeedDisplayReason,
      MobileCanNotCommentReason reason, boolean isAuthor, 
      boolean strangerEnabled, MobileCircle circle) {
    this.id = id;
    this.content = content;
    this.imageUrl = imageUrl;
    this.image = image;
    this.thumbnail = thumbnail;
    this.source = source;
    // Goes through the setter rather than assigning the field so canComment is derived from
    // reason; passing null yields canComment true.
    setCanNotComment(reason);
    this.subscribed = subscribed;
    this.mobileFeedDisplayReason = mobileFeedDisplayReason;
    this.isAuthor = isAuthor;
    this.strangerEnabled = strangerEnabled;
    this.circle = circle;
  }

  /**
   * Implements the MobileFeed method; returns the id given to the constructor.
   */
  @Override
  public String getId() {
    return id;
  }

  public boolean isLikedByCurUser() {
    return likedByCurUser;
  }

  public String getContent() {
    return content;
  }

  public String getSource() {
    return source;
  }

  public long getLikedCounts() {
    return likedCounts;
  }

  public void setLikedCounts(long likedCounts) {
    this.likedCounts = likedCounts;
  }

  public long getCommentCounts() {
    return commentCounts;
  }

  public void setCommentCounts(long commentCounts) {
    this.commentCounts = commentCounts;
  }

  public void setLikedByCurUser(boolean likedByCurUser) {
    this.likedByCurUser = likedByCurUser;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public MobileImage getImage() {
    return image;
  }

  public MobileImage getThumbnail() {
    return thumbnail;
  }

  public boolean canComment() {
    return canComment;
  }

  public boolean isSubscribed() {
    return subscribed;
  }

  public boolean isAllowConversation() {
    return allowConversation;
  }

  public void setAllowConversation(boolean allowConversation) {
    this.allowConversation = allowConversation;
  }

  /**
   * Returns null when no countdown was set; callers unboxing to long must check for that first.
   */
  public Long getRemainTimeInMs() {
    return remainTimeInMs;
  }

  public void setRemainTimeInMs(Long remainTimeInMs) {
    this.remainTimeInMs = remainTimeInMs;
  }

  public long getTotalTimeInMs() {
    return totalTimeInMs;
  }

  public MobileFeedDisplayReason getMobileFeedDisplayReason() {
    return mobileFeedDisplayReason;
  }

  public boolean isAuthor() {
    return isAuthor;
  }

  public MobileCanNotCommentReason getCanNotCommentReason() {
    return canNotCommentReason;
  }

  /**
   * Stores the reason and recomputes canComment from it: setCanNotComment(null) gives canComment
   * true, and any non-null reason gives false. No other method writes canComment, so this is the
   * only way to change it.
   */
  public void setCanNotComment(MobileCanNotCommentReason reason) {
    this.canNotCommentReason = reason;
    this.canComment = reason == null;
  }

  public boolean isStrangerEnabled() {
    return strangerEnabled;
  }

  public MobileCircle getCircle() {
    return circle;
  }

  public MobileOrganizationV2 getAuthorOrg() {
    return authorOrg;
  }

  public void setAuthorOrg(MobileOrganizationV2 authorOrg) {
    this.authorOrg = authorOrg;
  }

  public boolean isFromFriend() {
    return isFromFriend;
  }

  public void setFromFriend(boolean isFromFriend) {
    this.isFromFriend = isFromFriend;
  }

  public long getDislikedCounts() {
    return dislikedCounts;
  }

  public void setDislikedCounts(long dislikedCounts) {
    this.dislikedCounts = dislikedCounts;
  }

  public boolean isDislikedByCurUser() {
    return dislikedByCurUser;
  }

  public void setDislikedByCurUser(boolean dislikedByCurUser) {
    this.dislikedByCurUser = dislikedByCurUser;
  }

  public List<String> getLabels() {
    return labels;
  }

  /**
   * Keeps the given list reference, so later changes to that list show through getLabels.
   */
  public void setLabels(List<String> labels) {
    this.labels = labels;
  }

  public boolean isCanTransfigure() {
    return canTransfigure;
  }

  public void setCanTransfigure(boolean canTransfigure) {
    this.canTransfigure = canTransfigure;
  }

  public MobileScopedUser getAuthorScopedUser() {
    return authorScopedUser;
  }

  public void setAuthorScopedUser(MobileScopedUser authorScopedUser) {
    this.authorScopedUser = authorScopedUser;
  }

  public String getFoldReason() {
    return foldReason;
  }

  public void setFoldReason(String foldReason) {
    this.foldReason = foldReason;
  }

  public String getDistance() {
    return distance;
  }

  public void setDistance(String distance) {
    this.distance = distance;
  }

  /**
   * Lists every field, including circle, authorOrg and authorScopedUser through their own
   * toString.
   */
  @Override
  public String toString() {
    return "MobileSecret [id=" + id + ", content=" + content + ", imageUrl="
        + imageUrl + ", image=" + image + ", thumbnail="
        + thumbnail + ", source=" + source + ", likedCounts="
        + likedCounts + ", commentCounts=" + commentCounts
        + ", likedByCurUser=" + likedByCurUser + ", canComment="
        + canComment + ", isAuthor=" + isAuthor + ", subscribed="
        + subscribed + ", remainTimeInMs=" + remainTimeInMs
        + ", totalTimeInMs=" + totalTimeInMs + ", allowConversation="
        + allowConversation + ", canNotCommentReason="
        + canNotCommentReason + ", mobileFeedDisplayReason="
        + mobileFeedDisplayReason + ", strangerEnabled="
        + strangerEnabled + ", circle=" + circle + ", authorOrg="
        + authorOrg + ", isFromFriend=" + isFromFriend
        + ", dislikedCounts=" + dislikedCounts + ", dislikedByCurUser="
        + dislikedByCurUser + ", labels=" + labels + ", canTransfigure="
        + canTransfigure + ", authorScopedUser=" + authorScopedUser
        + ", foldReason=" + foldReason + ", distance=" + distance 
        + "]";
  }
}
