package com.qualeto.android.mimi.models.entities.secret;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.FeedColorizer;
import com.qualeto.android.mimi.models.entities.circle.CircleLockInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State of one feed page (a feed type and, for circle or tag pages, its id): the time bounds of
 * the loaded feeds, when it was last refreshed, and the page's extras. The extras are kept as one
 * JSON text in the feed_module row.
 */
public class FeedModule {
	private static final Logger logger = LoggerFactory.getLogger(FeedModule.class);

	private FeedType feedType;
	private String feedTypeId;
	private long minTime;
	private long maxTime;
	private long timestamp;
	private Extra extra = new Extra();

	public FeedModule() {
	}

	public FeedModule(FeedType feedType, String feedTypeId) {
		this.feedType = feedType;
		this.feedTypeId = feedTypeId;
	}

	public FeedType getFeedType() {
		return feedType;
	}

	public void setFeedType(FeedType feedType) {
		this.feedType = feedType;
	}

	public String getFeedTypeId() {
		return feedTypeId;
	}

	public void setFeedTypeId(String feedTypeId) {
		this.feedTypeId = feedTypeId;
	}

	/**
	 * Same key as the module and feed caches use for this page.
	 */
	public String getPageId() {
		return FeedColorizer.toCacheKey(feedType, feedTypeId);
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public HomeExtra getHomeExtra() {
		return extra.home;
	}

	public CircleLockExtra getCircleLockExtra() {
		return extra.circleLock;
	}

	public TagExtra getTagExtra() {
		return extra.tag;
	}

	public String getExtra() {
		return AppModels.getInstance().getJsonMapper().toJson(extra);
	}

	/**
	 * A null or unreadable text leaves the extras empty.
	 */
	public void setExtra(String json) {
		Extra parsed = null;
		if (json != null) {
			try {
				parsed = AppModels.getInstance().getJsonMapper().fromJson(json, Extra.class);
			} catch (Exception e) {
				logger.warn("Fail to read feed module extra: " + json, e);
			}
		}
		extra = parsed == null ? new Extra() : parsed;
	}

	static class Extra {
		HomeExtra home = new HomeExtra();
		CircleLockExtra circleLock = new CircleLockExtra();
		TagExtra tag = new TagExtra();
	}

	/**
	 * Extras of the home feeds: the server's notices about the user's circle, the positioned
	 * guidances and promotions, and which card guidances (the hints laid over a secret card) have
	 * been shown. Card guidance types: 0 circle, 1 like.
	 */
	public static class HomeExtra {
		public static final int GUIDANCE_NONE = -1;
		public static final int CARD_GUIDANCE_TYPE_COUNT = 2;

		private boolean buildingFeed;
		private boolean smallCircle;
		private int numHides;
		private int contactAuthorizationState;
		private boolean showShareSmallCard;
		private String pageMark;
		private List<Promotion> promotions = new ArrayList<Promotion>();
		private List<ItemGuidance> guidances = new ArrayList<ItemGuidance>();
		private boolean[] maskGuidanceTypeShown = new boolean[CARD_GUIDANCE_TYPE_COUNT];
		private transient int[] maskGuidanceIndexer;

		public boolean getBuildingFeed() {
			return buildingFeed;
		}

		public void setBuildingFeed(Boolean buildingFeed) {
			this.buildingFeed = buildingFeed != null && buildingFeed;
		}

		public boolean getSmallCircle() {
			return smallCircle;
		}

		public void setSmallCircle(Boolean smallCircle) {
			this.smallCircle = smallCircle != null && smallCircle;
		}

		public int getNumHides() {
			return numHides;
		}

		public void setNumHides(Integer numHides) {
			this.numHides = numHides == null ? 0 : numHides;
		}

		public int getContactAuthorizationState() {
			return contactAuthorizationState;
		}

		public void setContactAuthorizationState(int contactAuthorizationState) {
			this.contactAuthorizationState = contactAuthorizationState;
		}

		public boolean isShowShareSmallCard() {
			return showShareSmallCard;
		}

		public void setShowShareSmallCard(boolean showShareSmallCard) {
			this.showShareSmallCard = showShareSmallCard;
		}

		public String getPageMark() {
			return pageMark;
		}

		public void setPageMark(String pageMark) {
			this.pageMark = pageMark;
		}

		public List<Promotion> getPromotions() {
			return promotions;
		}

		public void setPromotions(List<Promotion> promotions) {
			this.promotions = promotions == null ? new ArrayList<Promotion>() : promotions;
		}

		public List<ItemGuidance> getGuidances() {
			return guidances;
		}

		public void setGuidances(List<ItemGuidance> guidances) {
			this.guidances = guidances == null ? new ArrayList<ItemGuidance>() : guidances;
		}

		public boolean isAllCardGuidancesShown() {
			for (boolean shown : maskGuidanceTypeShown) {
				if (!shown) {
					return false;
				}
			}
			return true;
		}

		public void markGuidanceShown(int type) {
			maskGuidanceTypeShown[type] = true;
			if (maskGuidanceIndexer != null) {
				maskGuidanceIndexer[type] = GUIDANCE_NONE;
			}
		}

		/**
		 * For each card guidance not yet shown, records the first list position that qualifies;
		 * the user's own secrets are skipped. Circle: the first secret shown because of the
		 * user's circle. Like: the fifth secret.
		 */
		public void updateMaskGuidanceIndexer(List<Feed> feedList) {
			if (isAllCardGuidancesShown()) {
				return;
			}
			if (maskGuidanceIndexer == null) {
				maskGuidanceIndexer = new int[CARD_GUIDANCE_TYPE_COUNT];
			}
			for (int i = 0; i < maskGuidanceIndexer.length; ++i) {
				maskGuidanceIndexer[i] = GUIDANCE_NONE;
			}
			int secretCount = 0;
			for (int i = 0, count = feedList.size(); i < count; ++i) {
				Feed feed = feedList.get(i);
				if (feed.getFeedItemType() != Feed.FeedItemType.SECRET) {
					continue;
				}
				Secret secret = feed.getSecret();
				if (secret.isAuthor()) {
					continue;
				}
				if (secret.getFeedDisplayReason() == FeedDisplayReason.CIRCLE) {
					if (!maskGuidanceTypeShown[0] && maskGuidanceIndexer[0] == GUIDANCE_NONE) {
						maskGuidanceIndexer[0] = i;
					}
				}
				if (!maskGuidanceTypeShown[1]) {
					if (++secretCount >= 5 && maskGuidanceIndexer[1] == GUIDANCE_NONE) {
						maskGuidanceIndexer[1] = i;
					}
				}
			}
		}

		/**
		 * When several types point at one position, the lowest type wins. GUIDANCE_NONE when no
		 * guidance is due there.
		 */
		public int getMaskGuidanceType(int position) {
			if (maskGuidanceIndexer != null) {
				for (int i = 0; i < maskGuidanceIndexer.length; ++i) {
					if (maskGuidanceIndexer[i] == position) {
						return i;
					}
				}
			}
			return GUIDANCE_NONE;
		}
	}

	/**
	 * The lock state of the page's circle; null when the circle is not locked.
	 */
	public static class CircleLockExtra {
		private CircleLockInfo circleLockInfo;

		public CircleLockInfo getCircleLockInfo() {
			return circleLockInfo;
		}

		public void setCircleLockInfo(CircleLockInfo circleLockInfo) {
			this.circleLockInfo = circleLockInfo;
		}
	}

	/**
	 * The ids bounding the loaded secrets of a tag page.
	 */
	public static class TagExtra {
		private String maxId;
		private String minId;

		public String getMaxId() {
			return maxId;
		}

		public void setMaxId(String maxId) {
			this.maxId = maxId;
		}

		public String getMinId() {
			return minId;
		}

		public void setMinId(String minId) {
			this.minId = minId;
		}
	}
}
