/*
 * One entry in a feed list, pairing a FeedItemType with an untyped item object and a string form
 * of that item held in extra. The two are kept in step lazily. getExtra derives extra from the
 * item the first time it is asked for. getFeedItem rebuilds the item from extra when only the
 * string is present: by id lookup in the secret or survey cache, by Integer parsing, or by JSON
 * through the app's mapper. feedItemType must be set before either conversion runs.
 */
package com.qualeto.android.mimi.models.entities.secret;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.FeedColorizer;
import com.qualeto.android.mimi.models.entities.CircleTags;
import com.qualeto.android.mimi.models.entities.circle.CircleLockInfo;
import com.qualeto.android.mimi.models.entities.survey.Survey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Feed {

	private static final Logger logger = LoggerFactory.getLogger(Feed.class);

	public enum FeedItemType {
		SECRET,
		CONTACT_UNAUTHORIZED,
		SMALL_CIRCLE,
		BUILDING_FEED,
		SHARED_SMALL_CIRCLE,
		GUIDANCE,
		PROMOTION,
		@Deprecated
		POLL,
		SURVEY,
		CIRCLE_LOCKED,
		CIRCLE_TAG
	}

	/**
	 * Stays -1 until setId assigns a value; orderTime defaults to the construction time in
	 * milliseconds.
	 */
	private long id = -1;
	private long orderTime = System.currentTimeMillis();

	private FeedType feedType;
	private String feedTypeId = "";
	private FeedItemType feedItemType;
	/**
	 * Excluded from JSON, so when a feed is serialized the item travels only as its extra string.
	 */
	@JsonIgnore
	private Object feedItem;

	private String source;
	private FeedDisplayReason feedDisplayReason;

	/**
	 * Also excluded from JSON, so a feed rebuilt from JSON starts at -1 until setBgColor is
	 * called.
	 */
	@JsonIgnore
	private int bgColor = -1;

	// stored form of the feed item, from which it is restored
	private String extra;

	public Feed() {
	}

	public Feed(FeedType feedType, String feedTypeId, FeedItemType feedItemType, Object feedItem, String source) {
		this.feedType = feedType;
		this.feedTypeId = feedTypeId;
		this.feedItemType = feedItemType;
		this.feedItem = feedItem;
		this.source = source;
	}

	/**
	 * Builds the cache key from feed type and type id; going through getFeedTypeId means a null id
	 * contributes "" instead of null.
	 */
	public String getPageId() {
		return FeedColorizer.toCacheKey(getFeedType(), getFeedTypeId());
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(long orderTime) {
		this.orderTime = orderTime;
	}

	public FeedType getFeedType() {
		return feedType;
	}

	public void setFeedType(FeedType feedType) {
		this.feedType = feedType;
	}

	/**
	 * Replaces a stored null with "" on read, so the field is non-null from then on.
	 */
	public String getFeedTypeId() {
		if (feedTypeId == null) {
			feedTypeId = "";
		}
		return feedTypeId;
	}

	public void setFeedTypeId(String feedTypeId) {
		this.feedTypeId = feedTypeId;
	}

	public FeedItemType getFeedItemType() {
		return feedItemType;
	}

	public void setFeedItemType(FeedItemType feedItemType) {
		this.feedItemType = feedItemType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public FeedDisplayReason getFeedDisplayReason() {
		return feedDisplayReason;
	}

	public void setFeedDisplayReason(FeedDisplayReason feedDisplayReason) {
		this.feedDisplayReason = feedDisplayReason;
	}

	/*
	 * builds the stored form from the feed item when not set yet
	 */
	public String getExtra() {
		// Computed once and then cached; setExtra can override it. SECRET and SURVEY store the
		// item's id, integer items store decimal text, and the rest store JSON. For example,
		// SMALL_CIRCLE with item 3 gives "3".
		if (extra == null) {
			// Switching on a null feedItemType throws NullPointerException, so the type must be
			// set first.
			switch (feedItemType) {
			case SECRET:
				extra = getSecret().getId();
				break;
			case SURVEY:
				extra = getSurvey().getId();
				break;
			case CONTACT_UNAUTHORIZED:
				extra = String.valueOf(getContactAuthorizationState());
				break;
			case SMALL_CIRCLE:
				extra = String.valueOf(getNumHides());
				break;
			case PROMOTION:
				extra = toJson(getPromotion());
				break;
			case POLL:
				break;
			case GUIDANCE:
				extra = toJson(getItemGuidance());
				break;
			case CIRCLE_LOCKED:
				extra = toJson(getCircleLockInfo());
				break;
			case CIRCLE_TAG:
				extra = toJson(getCircleTags());
				break;
			default:
				// Only BUILDING_FEED and SHARED_SMALL_CIRCLE reach this branch, so asking for
				// their extra throws.
				throw new UnsupportedOperationException("Unsupported item type : " + feedItemType);
			}
		}
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setFeedItem(Object feedItem) {
		this.feedItem = feedItem;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	@JsonIgnore
	public Secret getSecret() {
		// On every call, this feed's source, color and display reason are written onto the
		// returned item object itself, not onto a copy.
		Secret secret = (Secret) getFeedItem();
		secret.setSource(getSource());
		secret.setBgColor(getBgColor());
		secret.setFeedDisplayReason(getFeedDisplayReason());
		return secret;
	}

	@JsonIgnore
	public Survey getSurvey() {
		Survey survey = (Survey) getFeedItem();
		survey.setBgColor(getBgColor());
		return survey;
	}

	@JsonIgnore
	public CircleLockInfo getCircleLockInfo(){
		return (CircleLockInfo)getFeedItem();
	}

	@JsonIgnore
	public CircleTags getCircleTags() {
		CircleTags circleTags = (CircleTags) getFeedItem();
		circleTags.setBgColor(getBgColor());
		return circleTags;
	}

	/**
	 * CONTACT_UNAUTHORIZED and SMALL_CIRCLE both hold an Integer item. This getter and the next
	 * two unbox that same item, so a non-Integer item throws ClassCastException.
	 */
	@JsonIgnore
	public int getContactAuthorizationState() {
		return (Integer) getFeedItem();
	}

	@JsonIgnore
	public int getFriendsCount() {
		return (Integer) getFeedItem();
	}

	@JsonIgnore
	public int getNumHides() {
		return (Integer) getFeedItem();
	}

	@JsonIgnore
	public Promotion getPromotion() {
		return (Promotion) getFeedItem();
	}

	@JsonIgnore
	public ItemGuidance getItemGuidance() {
		return (ItemGuidance) getFeedItem();
	}

	// restores the feed item from extra when it is not loaded
	private Object getFeedItem() {
		// Once loaded, the item is kept, so later changes to extra do not reload it.
		if (feedItem != null) {
			return feedItem;
		}
		switch (feedItemType) {
		case SECRET:
			feedItem = AppModels.getInstance().getSecretCache().getSecret(extra);
			break;
		case SURVEY:
			feedItem = AppModels.getInstance().getSurveyCache().getSurvey(extra);
			break;
		case CONTACT_UNAUTHORIZED:
			// Integer.valueOf turns extra "3" into 3, and throws NumberFormatException when extra
			// is null or not decimal text.
			feedItem = Integer.valueOf(extra);
			break;
		case SMALL_CIRCLE:
			feedItem = Integer.valueOf(extra);
			break;
		case PROMOTION:
			// fromJson returns null on a mapping error, so feedItem stays null and the next call
			// tries again.
			feedItem = fromJson(extra, Promotion.class);
			break;
		case POLL:
			break;
		case GUIDANCE:
			feedItem = fromJson(extra, ItemGuidance.class);
			break;
		case CIRCLE_LOCKED:
			feedItem = fromJson(extra, CircleLockInfo.class);
			break;
		case CIRCLE_TAG:
			feedItem = fromJson(extra, CircleTags.class);
			break;
		default:
			throw new UnsupportedOperationException("Unsupported item type : " + feedItemType);
		}
		return feedItem;
	}

	/**
	 * Logs and returns null when the mapper raises ApiServerException; other exceptions propagate
	 * to the caller.
	 */
	public <V> V fromJson(String json, Class<V> classOfV) {
		V obj = null;
		try {
			obj = AppModels.getInstance().getJsonMapper().fromJson(json, classOfV);
		} catch (ApiErrors.ApiServerException e) {
			logger.error("parse error: " + classOfV.getSimpleName(), e);
		}
		return obj;
	}

	/**
	 * Same contract in the other direction: a mapping failure is logged and gives null.
	 */
	public String toJson(Object obj) {
		String json = null;
		try {
			json = AppModels.getInstance().getJsonMapper().toJson(obj);
		} catch (ApiErrors.ApiServerException e) {
			logger.error("to json error: " + obj.getClass().getSimpleName(), e);
		}
		return json;
	}

}
