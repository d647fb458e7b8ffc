/*
 * Holds one feed post as the client shows it: text, image, source, like and comment counts, the
 * current user's relation to it, comment permissions and paging flags around it. It is
 * Serializable, and Jackson's @JsonSetter routes the remaining time through a setter that maps an
 * absent value to a sentinel and stamps when the value arrived. isAutoRemove reads that sentinel.
 * equals and hashCode work over the same seventeen fields, which leave out sort, hasPrev, hasNext
 * and canNotCommentReason.
 */
package com.qualeto.android.model.entity;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.qualeto.android.model.domain.Sort;
import com.qualeto.mimi.model.domain.mobile.MobileCanNotCommentReason;

import java.io.Serializable;

public class Secret implements Serializable {
    private static final long serialVersionUID = -3213094050771379848L;

    /**
     * Default total lifetime: 3600 * 1000 = 3,600,000 ms, one hour; the int product fits without
     * overflow before it is widened to long.
     */
    public static final long TOTAL_TIME_IN_MS = 3600 * 1000;

    /**
     * Sentinel meaning the post is not auto-removed. The shift is done in int, so -1 << 15 is
     * -32768, widened to -32768L; any remaining time equal to that value reads as no auto-removal.
     */
    private final long NOT_AUTO_REMOVE = -1 << 15;

    private String id;
    private String content;
    private String imageUrl;
    private String source;

    private long likedCounts;
    private long commentCounts;

    private boolean likedByCurUser;
    private boolean canComment;

    private boolean isAuthor;
    private boolean subscribed;

    /**
     * Starts at the sentinel, so a post whose remaining time is never set reports isAutoRemove()
     * as false.
     */
    private long remainTimeInMs = NOT_AUTO_REMOVE;
    /**
     * Starts at the one-hour default and changes only through setTotalTimeInMs.
     */
    private long totalTimeInMs = TOTAL_TIME_IN_MS;
    /**
     * Wall-clock millis of when remainTimeInMs was last set. It stays 0 when the no-argument or
     * id-only constructor is used and the remaining time is never set; the full constructor stamps
     * the creation time.
     */
    private long lastCalRemainTimeInMs;

    private boolean allowConversation;
    private FeedDisplayReason mobileFeedDisplayReason;
    private MobileCanNotCommentReason canNotCommentReason;

    private boolean blocked;

    private int floor;
    /**
     * Defaults to ascending; like hasPrev and hasNext it takes no part in equals or hashCode.
     */
    private Sort sort = Sort.ASC;
    boolean hasPrev;
    boolean hasNext;

    public Secret() {
    }

    public Secret(String id) {
        this.id = id;
    }

    /**
     * Leaves the counts, flags and remaining time at their defaults and records the current time
     * in lastCalRemainTimeInMs, even though remainTimeInMs still holds the sentinel.
     */
    public Secret(String id, String content, String imageUrl, String source,
                  boolean canComment, boolean subscribed, FeedDisplayReason feedDisplayReason) {
        this.id = id;
        this.content = content;
        this.imageUrl = imageUrl;
        this.source = source;
        this.canComment = canComment;
        this.subscribed = subscribed;
        this.mobileFeedDisplayReason = feedDisplayReason;
        this.lastCalRemainTimeInMs = System.currentTimeMillis();
    }

    public Secret(String id, String content, String imageUrl, boolean subscribed) {
        // Delegates with no source and no display reason, and with canComment set to true.
        this(id, content, imageUrl, null, true, subscribed, null);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isLikedByCurUser() {
        return likedByCurUser;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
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

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean canComment() {
        return canComment;
    }

    public void setCanComment(boolean canComment) {
        this.canComment = canComment;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isAllowConversation() {
        return allowConversation;
    }

    public void setAllowConversation(boolean allowConversation) {
        this.allowConversation = allowConversation;
    }

    public long getRemainTimeInMs() {
        return remainTimeInMs;
    }

    /**
     * Boxed so that a missing server value (null) maps to the sentinel. The timestamp is refreshed
     * in both cases. The JSON mapper reads fields, so the annotation makes it come through here.
     */
    @JsonSetter
    public void setRemainTimeInMs(Long remainTimeInMs) {
        // Example: null stores -32768 and isAutoRemove() becomes false; 5000L stores 5000 and
        // isAutoRemove() becomes true.
        this.remainTimeInMs = (remainTimeInMs == null) ? NOT_AUTO_REMOVE : remainTimeInMs;
        this.lastCalRemainTimeInMs = System.currentTimeMillis();
    }

    public long getTotalTimeInMs() {
        return totalTimeInMs;
    }

    public void setTotalTimeInMs(long totalTimeInMs) {
        this.totalTimeInMs = totalTimeInMs;
    }

    public FeedDisplayReason getFeedDisplayReason() {
        return mobileFeedDisplayReason;
    }

    public void setFeedDisplayReason(FeedDisplayReason feedDisplayReason) {
        this.mobileFeedDisplayReason = feedDisplayReason;
    }

    public MobileCanNotCommentReason getCanNotCommentReason() {
        return canNotCommentReason;
    }

    public void setCanNotCommentReason(MobileCanNotCommentReason canNotCommentReason) {
        this.canNotCommentReason = canNotCommentReason;
    }

    public long getLastCalRemainTimeInMs() {
        return lastCalRemainTimeInMs;
    }

    public void setLastCalRemainTimeInMs(long lastCalRemainTimeInMs) {
        this.lastCalRemainTimeInMs = lastCalRemainTimeInMs;
    }

    /**
     * <p>是否自动删除</p>
     *
     * <p>否：从来没有设置相关参数，也一直不会被删除</p>
     * <p>是：服务器端某时刻设置了相应参数，便一直存在相应参数</p>
     */
    public boolean isAutoRemove() {
        return remainTimeInMs != NOT_AUTO_REMOVE;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public int getFloor() {
        return floor;
    }

    public Sort getSort() {
        return sort;
    }

    public void setSort(Sort sort) {
        this.sort = sort;
    }

    public boolean isAuthor() {
        return isAuthor;
    }

    public void setAuthor(boolean isAuthor) {
        this.isAuthor = isAuthor;
    }

    public boolean hasPrev() {
        return hasPrev;
    }

    public void setHasPrev(boolean hasPrev) {
        this.hasPrev = hasPrev;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    @Override
    public int hashCode() {
        // Uses the 31 * result + part scheme over the same fields that equals compares, so equal
        // objects hash alike; a field added to one method has to be added to the other.
        final int prime = 31;
        int result = 1;
        result = prime * result + (allowConversation ? 1231 : 1237);
        result = prime * result + (blocked ? 1231 : 1237);
        result = prime * result + (canComment ? 1231 : 1237);
        // A long is folded by xoring its high and low 32 bits before the cast. For 4294967297
        // (high 1, low 1) the xor is 0x100000000, which casts to 0.
        result = prime * result + (int) (commentCounts ^ (commentCounts >>> 32));
        result = prime * result + ((content == null) ? 0 : content.hashCode());
        result = prime * result + ((mobileFeedDisplayReason == null) ? 0 : mobileFeedDisplayReason.hashCode());
        result = prime * result + floor;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((imageUrl == null) ? 0 : imageUrl.hashCode());
        result = prime * result + (isAuthor ? 1231 : 1237);
        // Because the timestamp is included, two copies of the same post built or updated at
        // different milliseconds neither hash nor compare alike.
        result = prime * result + (int) (lastCalRemainTimeInMs ^ (lastCalRemainTimeInMs >>> 32));
        result = prime * result + (likedByCurUser ? 1231 : 1237);
        result = prime * result + (int) (likedCounts ^ (likedCounts >>> 32));
        result = prime * result + (int) (remainTimeInMs ^ (remainTimeInMs >>> 32));
        result = prime * result + ((source != null) ? source.hashCode() : 0);
        result = prime * result + (!subscribed ? 1237 : 1231);
        result = prime * result + (int) (totalTimeInMs ^ (totalTimeInMs >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // This uses instanceof rather than a class check, so an instance of a subclass can compare
        // equal to a Secret.
        if (!(obj instanceof Secret)) return false;

        Secret other = (Secret) obj;
        if (allowConversation != other.allowConversation) return false;
        if (blocked != other.blocked) return false;
        if (canComment != other.canComment) return false;
        if (commentCounts != other.commentCounts) return false;
        if (content == null) {
            if (other.content != null) return false;
        } else if (!content.equals(other.content)) return false;
        // Display reasons are compared by reference, not with equals.
        if (mobileFeedDisplayReason != other.mobileFeedDisplayReason) return false;
        if (floor != other.floor) return false;
        if (id == null) {
            if (other.id != null) return false;
        } else if (!id.equals(other.id)) return false;
        if (imageUrl == null) {
            if (other.imageUrl != null) return false;
        } else if (!imageUrl.equals(other.imageUrl)) return false;
        if (isAuthor != other.isAuthor) return false;
        if (lastCalRemainTimeInMs != other.lastCalRemainTimeInMs) return false;
        if (likedByCurUser != other.likedByCurUser) return false;
        if (likedCounts != other.likedCounts) return false;
        if (remainTimeInMs != other.remainTimeInMs) return false;
        if (source == null) {
            if (other.source != null) return false;
        } else if (!source.equals(other.source)) return false;
        if (subscribed != other.subscribed) return false;
        if (totalTimeInMs != other.totalTimeInMs) return false;
        return true;
    }

    @Override
    public String toString() {
        // Labels the output SecretEntity and prints sort and the paging flags, which equality
        // ignores. It does not print canNotCommentReason.
        return "SecretEntity [id=" + id + ", content=" + content + ", imageUrl=" + imageUrl + ", source=" + source + ", likedCounts="
                + likedCounts + ", commentCounts=" + commentCounts + ", likedByCurUser=" + likedByCurUser + ", canComment="
                + canComment + ", isAuthor=" + isAuthor + ", subscribed=" + subscribed + ", remainTimeInMs=" + remainTimeInMs
                + ", totalTimeInMs=" + totalTimeInMs + ", lastCalRemainTimeInMs=" + lastCalRemainTimeInMs
                + ", allowConversation=" + allowConversation + ", mobileFeedDisplayReason=" + mobileFeedDisplayReason
                + ", blocked=" + blocked + ", floor=" + floor + ", sort=" + sort + ", hasPrev=" + hasPrev
                + ", hasNext=" + hasNext + "]";
    }
}
