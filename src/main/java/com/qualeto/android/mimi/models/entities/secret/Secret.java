/*
 * Client-side, serializable model of a secret post, built from a server MobileSecret by
 * parseSecret and parseSecrets. parseSecret first looks the id up in the secret cache held by
 * AppModels, and on a hit it updates that same object in place, so every holder of it sees the new
 * values. Server fields are copied on each parse, but source and feed display reason are filled
 * only while still empty. Paging flags, floor, sort, colour and blocked state are never touched by
 * parsing and are left to the setters.
 */
package com.qualeto.android.mimi.models.entities.secret;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.mimi.model.domain.mobile.MobileSecret;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Secret implements Serializable {

	private static final long serialVersionUID = 2254999438742792229L;

    private String id;
    private String content;
    private String imageUrl;
    /**
     * Deprecated, yet parseSecret still fills it, but only while the current value is blank.
     */
    @Deprecated
    private String source;
    private long likedCount;
    private long commentCount;
    private boolean likedByCurUser;
    private boolean subscribed;
    private boolean allowConversation;
    /**
     * Deprecated like source and filled by parseSecret under a similar rule: only while it is null
     * or UNKNOWN.
     */
    @Deprecated
    private FeedDisplayReason feedDisplayReason;
    /**
     * Held as an int produced by CanCommentReason.parseCanNotCommentReason rather than as an enum.
     */
    private int canCommentReason;
    private boolean dislikedByCurUser;
    private long dislikedCount;
    private boolean strangerEnabled;
    private Circle circle;
    private Image image;
    private Image thumbnail;
    private boolean blocked;
    /**
     * Never set by parseSecret; only setFloor changes it, so a reused cached instance keeps its
     * earlier floor.
     */
    private int floor;
    /**
     * Holds the list returned by MobileSecret.getLabels directly; there is no setter, so
     * parseSecret is the only place it is assigned.
     */
    private List<String> tags;
    /**
     * Defaults to ascending for new instances; parsing leaves it as it is.
     */
    private Sort sort = Sort.ASC;
    private boolean isAuthor;

    /**
     * Paging flags changed only through setHasPrev and setHasNext; parseSecret does not alter
     * them.
     */
    private boolean hasPrev;
    private boolean hasNext;

    /**
     * Starts at -1 for every new instance and is changed only by setBgColor.
     */
    private int bgColor = -1;
    private Circle authorOrg;
    private boolean isFromFriend;
    private ScopedUser authorScopedUser;
    private String distance;

    public Secret() {}

    public Secret(String id) {
        this.id = id;
    }

    /**
     * Sets only the listed fields; counts and flags keep Java defaults, with sort ASC and bgColor
     * -1 from their initializers.
     */
    public Secret(String id, String content, String imageUrl, String source, boolean subscribed, FeedDisplayReason feedDisplayReason, Circle authorOrg) {
        this.id = id;
        this.content = content;
        this.imageUrl = imageUrl;
        this.source = source;
        this.subscribed = subscribed;
        this.feedDisplayReason = feedDisplayReason;
        this.authorOrg = authorOrg;
    }

    public Secret(String id, String content, String imageUrl, boolean subscribed, Circle authorOrg) {
        // Delegates with a null source and a null feed display reason, so if this instance is
        // later reused by parseSecret, both are filled from the server.
        this(id, content, imageUrl, null, subscribed, null, authorOrg);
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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Deprecated
    public String getSource() {
        return source;
    }

    @Deprecated
    public void setSource(String source) {
        this.source = source;
    }

    public long getLikedCount() {
        return likedCount;
    }

    public void setLikedCount(long likedCount) {
        this.likedCount = likedCount;
    }

    public long getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    public void setLikedByCurUser(boolean likedByCurUser) {
        this.likedByCurUser = likedByCurUser;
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


    @Deprecated
    public FeedDisplayReason getFeedDisplayReason() {
        return feedDisplayReason;
    }

    @Deprecated
    public void setFeedDisplayReason(FeedDisplayReason feedDisplayReason) {
        this.feedDisplayReason = feedDisplayReason;
    }

    public int getCanCommentReason() {
        return canCommentReason;
    }

    public void setCanCommentReason(int canCommentReason) {
        this.canCommentReason = canCommentReason;
    }

    public boolean isDislikedByCurUser() {
        return dislikedByCurUser;
    }

    public void setDislikedByCurUser(boolean dislikedByCurUser) {
        this.dislikedByCurUser = dislikedByCurUser;
    }

    public long getDislikedCount() {
        return dislikedCount;
    }

    public void setDislikedCount(long dislikedCount) {
        this.dislikedCount = dislikedCount;
    }

    public boolean isStrangerEnabled() {
        return strangerEnabled;
    }

    public void setStrangerEnabled(boolean strangerEnabled) {
        this.strangerEnabled = strangerEnabled;
    }

    public Circle getCircle() {
        return circle;
    }

    public void setCircle(Circle circle) {
        this.circle = circle;
    }


    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Image thumbnail) {
        this.thumbnail = thumbnail;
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

    public List<String> getTags() {
        return tags;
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

	/**
	 * Named hasPrev rather than getHasPrev, matching SecretResultData, which carries the same two
	 * paging flags.
	 */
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

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public Circle getAuthorOrg() {
        return authorOrg;
    }

    public void setAuthorOrg(Circle authorOrg) {
        this.authorOrg = authorOrg;
    }

    public boolean isFromFriend() {
        return isFromFriend;
    }

    public void setIsFromFriend(boolean isFromFriend) {
        this.isFromFriend = isFromFriend;
    }

    public ScopedUser getAuthorScopedUser() {
        return authorScopedUser;
    }

    public void setAuthorScopedUser(ScopedUser authorScopedUser) {
        this.authorScopedUser = authorScopedUser;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * Returns null for null input. The result may be the already cached object for that id rather
     * than a new one; its server-backed fields are overwritten, while fields that parsing skips
     * keep whatever they held before.
     */
    public static Secret parseSecret(MobileSecret mobileSecret) {
        if(mobileSecret == null) {
            return null;
        }
        // Reuse an already known instance for this id, if any
        Secret secret = AppModels.getInstance().getSecretCache().getSecret(mobileSecret.getId());
        // A miss gives a fresh instance with sort ASC and bgColor -1; nothing in this method puts
        // it into the cache.
        if (secret == null) {
            secret = new Secret();
        }

        secret.id = mobileSecret.getId();
        secret.content = mobileSecret.getContent();
        secret.imageUrl = mobileSecret.getImageUrl();
        secret.likedCount = mobileSecret.getLikedCounts();
        secret.commentCount = mobileSecret.getCommentCounts();
        secret.likedByCurUser = mobileSecret.isLikedByCurUser();
        secret.dislikedByCurUser = mobileSecret.isDislikedByCurUser();
        secret.dislikedCount = mobileSecret.getDislikedCounts();
        secret.tags = mobileSecret.getLabels();
        secret.isAuthor = mobileSecret.isAuthor();
        secret.subscribed = mobileSecret.isSubscribed();
        secret.allowConversation = mobileSecret.isAllowConversation();
        secret.canCommentReason = CanCommentReason.parseCanNotCommentReason(mobileSecret.getCanNotCommentReason());
        secret.strangerEnabled = mobileSecret.isStrangerEnabled();
        secret.circle = Circle.parseCircle(mobileSecret.getCircle());
        secret.image = Image.parseImage(mobileSecret.getImage());
        secret.thumbnail = Image.parseImage(mobileSecret.getThumbnail());
        secret.authorOrg = Circle.parseCircle(mobileSecret.getAuthorOrg());
        secret.isFromFriend = mobileSecret.isFromFriend();
        secret.authorScopedUser = ScopedUser.parseScopedUser(mobileSecret.getAuthorScopedUser());
        secret.distance = mobileSecret.getDistance();
        // StringUtils.isBlank is true for null, empty and whitespace-only text. A cached source
        // such as "feed" therefore survives a parse that brings "search", while a null or " "
        // source is replaced by the server's value.
        if(StringUtils.isBlank(secret.getSource())) {
            secret.setSource(mobileSecret.getSource());
        }

        // Only fill in the display reason when the reused instance has none yet
        if(secret.getFeedDisplayReason() == null || secret.getFeedDisplayReason() == FeedDisplayReason.UNKNOWN) {
            // A cached instance already holding a known reason keeps it even if the server now
            // reports a different one; only null or UNKNOWN gets overwritten.
            secret.setFeedDisplayReason(FeedDisplayReason.parseFeedDisplayReason(mobileSecret.getMobileFeedDisplayReason()));
        }
        return secret;
    }

    /**
     * Never returns null: a null or empty input gives a new empty list. Elements for which
     * parseSecret returns null, that is null elements, are dropped, so the result can be shorter
     * than the input; order is kept.
     */
    public static List<Secret> parseSecrets(List<MobileSecret> mobileSecrets) {
        List<Secret> secrets = new ArrayList<Secret>();
        if(mobileSecrets == null || mobileSecrets.isEmpty()) {
            return secrets;
        }
        for(MobileSecret mobileSecret : mobileSecrets) {
            Secret secret = parseSecret(mobileSecret);
            if(secret != null) {
                secrets.add(secret);
            }
        }
        return secrets;
    }
}
