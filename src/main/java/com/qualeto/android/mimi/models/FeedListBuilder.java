/*
 * Builds the list a feed module displays. It keeps the visible items and gathers promotions and
 * guidances keyed by display position. It also makes extra status cards from the module's extra
 * data, then puts both kinds between pairs of adjacent secrets and colors the result. For the ALL
 * feed type, the mask-guidance indexer then sees the final list with the inserted items.
 * refreshModule updates a module's time bounds by load type and hands the module and its feeds to
 * the caches.
 */
package com.qualeto.android.mimi.models;

import android.util.SparseArray;

import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.ItemGuidance;
import com.qualeto.android.mimi.models.entities.secret.Promotion;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedListBuilder {
    /**
     * The input list is not changed; visible items are copied into a new list that then gets the
     * inserted items.
     */
    public static List<Feed> buildModuleFeeds(List<Feed> modelFeedList, FeedModule feedModule) {
        List<Feed> feedList = new ArrayList<Feed>();
        for (Feed feed : modelFeedList) {
            if (isFeedVisible(feed)) {
                feedList.add(feed);
            }
        }
        SparseArray<Feed> posItemSparseArray = collectPositionedItems(feedModule);
        // Extra cards are built from the filtered list, because which cards appear depends on
        // whether any visible item is left.
        List<Feed> extraFeedList = buildExtraFeeds(feedList, feedModule);
        interleaveFeeds(feedList, posItemSparseArray, extraFeedList);
        // Coloring runs after insertion; inserted types are skipped by the colorizer, so they do
        // not shift the colors of the items around them.
        FeedColorizer.assignBackgroundColors(feedList);

        // 秘密动态信息流，刷新遮罩的提示显示信息，提示当前遮罩是第几个展示
        final FeedType feedType = feedModule.getFeedType();
        if (feedType == FeedType.ALL) {
            feedModule.getHomeExtra().updateMaskGuidanceIndexer(feedList);
        }

        return feedList;
    }

    private static void interleaveFeeds(List<Feed> feedList, SparseArray<Feed> posItemSparseArray,
            List<Feed> extraFeedList) {
        // With no visible items the loops below could not run, since they need index < size, so a
        // single extra card becomes the only item. Positioned items are dropped in this case.
        if (feedList.isEmpty() && extraFeedList.size() == 1) {
            feedList.add(extraFeedList.get(0));
        } else {
            int posItemPtr = 0;
            int extraFeedPtr = 0;
            // Starts at 1 because each check compares the item at index with the one before it.
            int index = 1;

            // Give priority to the positioned items
            while (posItemPtr < posItemSparseArray.size() && extraFeedPtr < extraFeedList.size()
                    && index < feedList.size()) {
                // Items are inserted only between two consecutive SECRET items.
                if (isAdjacentSecret(feedList, index)) {
                    int posItemPos = posItemSparseArray.keyAt(posItemPtr);
                    Feed posItem = posItemSparseArray.get(posItemPos);
                    Feed extraFeed = extraFeedList.get(extraFeedPtr);
                    // The positioned item wins when its key is at most (extraFeedPtr+1)*2 and
                    // within 1 of the index. For example, with extraFeedPtr 0 and key 2, indexes 1
                    // to 3 take the positioned item; with key 10 at index 3 the extra card goes in
                    // instead.
                    if (posItemPos <= (extraFeedPtr + 1) * 2 && Math.abs(posItemPos - index) < 2) {
                        feedList.add(index, posItem);
                        posItemPtr++;
                    } else {
                        feedList.add(index, extraFeed);
                        extraFeedPtr++;
                    }
                    // Skips the inserted item and the secret it pushed right. For [S0,S1,S2,S3]
                    // with X inserted at 1, index 3 lands on S2, whose previous item is S1.
                    index += 2;
                } else {
                    index++;
                }
            }

            // Try add leftover items in sparse array
            // First check whether next secret items is close enough
            while (posItemPtr < posItemSparseArray.size() && index < feedList.size()) {
                if (isAdjacentSecret(feedList, index)) {
                    int posItemPos = posItemSparseArray.keyAt(posItemPtr);
                    Feed posItem = posItemSparseArray.get(posItemPos);
                    if (Math.abs(posItemPos - index) < 2) {
                        feedList.add(index, posItem);
                        posItemPtr++;
                    }
                    index += 2;
                } else {
                    index++;
                }
            }

            // Add leftover extra feeds
            while (extraFeedPtr < extraFeedList.size() && index < feedList.size()) {
                if (isAdjacentSecret(feedList, index)) {
                    Feed extraFeed = extraFeedList.get(extraFeedPtr);
                    feedList.add(index, extraFeed);
                    extraFeedPtr++;
                    index += 2;
                } else {
                    index++;
                }
            }
        }
    }

    private static boolean isAdjacentSecret(List<Feed> feedList, int index) {
        // Out-of-range indexes, including 0, return false, so callers can pass any index.
        if (index < 1 || index >= feedList.size()) {
            return false;
        } else {
            Feed currentFeed = feedList.get(index);
            Feed prevFeed = feedList.get(index - 1);

            return (currentFeed.getFeedItemType() == Feed.FeedItemType.SECRET
                    && prevFeed.getFeedItemType() == Feed.FeedItemType.SECRET);
        }
    }

    /**
     * POLL counts as visible here but is not colored by FeedColorizer.
     */
    public static boolean isFeedVisible(Feed feed) {
        return (feed.getFeedItemType() == Feed.FeedItemType.SECRET
                || feed.getFeedItemType() == Feed.FeedItemType.POLL || feed.getFeedItemType() == Feed.FeedItemType.SURVEY || feed
                .getFeedItemType() == Feed.FeedItemType.CIRCLE_TAG);
    }

    /**
     * Merges guidances and promotions by display position into one sparse array, taking the
     * smaller position first. Ties go to the promotion. When a position is already taken, it is
     * moved up once by one, and the new value is written back onto the source object.
     */
    private static SparseArray<Feed> collectPositionedItems(FeedModule feedModule) {
        FeedModule.HomeExtra homeExtra = feedModule.getHomeExtra();
        int promoCount = homeExtra.getPromotions().size();
        int guidanceCount = homeExtra.getGuidances().size();
        // Sized for every promotion and guidance, which is the most entries the array can hold.
        SparseArray<Feed> posItemSparseArray = new SparseArray<Feed>(promoCount + guidanceCount);
        int index = 0;
        int prIndex = 0;
        while (prIndex < promoCount && index < guidanceCount) {
            ItemGuidance guidance = homeExtra.getGuidances().get(index);
            int guidancePos = guidance.getDisplayPosition();
            Promotion promotion = homeExtra.getPromotions().get(prIndex);
            int promoPos = promotion.getDisplayPosition();
            if (guidancePos < promoPos) {
                if (posItemSparseArray.indexOfKey(guidancePos) >= 0) {
                    // Move to next position
                    guidance.setDisplayPosition(guidancePos + 1);
                }
                posItemSparseArray.append(guidance.getDisplayPosition(),
                        new Feed(feedModule.getFeedType(), feedModule.getFeedTypeId(),
                                Feed.FeedItemType.GUIDANCE, guidance, null));
                index++;
            } else {
                if (posItemSparseArray.indexOfKey(promoPos) >= 0) {
                    // Move to next position
                    promotion.setDisplayPosition(promoPos + 1);
                }
                posItemSparseArray.append(promotion.getDisplayPosition(),
                        new Feed(feedModule.getFeedType(), feedModule.getFeedTypeId(),
                                Feed.FeedItemType.PROMOTION, promotion, null));
                prIndex++;
            }
        }
        // Write the rest
        if (index == guidanceCount) {
            while (prIndex < promoCount) {
                Promotion promotion = homeExtra.getPromotions().get(prIndex);
                int promoPos = promotion.getDisplayPosition();
                if (posItemSparseArray.indexOfKey(promoPos) >= 0) {
                    // Move to next position
                    promotion.setDisplayPosition(promoPos + 1);
                }
                posItemSparseArray.append(promotion.getDisplayPosition(),
                        new Feed(feedModule.getFeedType(), feedModule.getFeedTypeId(),
                                Feed.FeedItemType.PROMOTION, promotion, null));

                prIndex++;

            }
        } else {
            while (index < guidanceCount) {
                ItemGuidance guidance = homeExtra.getGuidances().get(index);
                int guidancePos = guidance.getDisplayPosition();
                if (posItemSparseArray.indexOfKey(guidancePos) >= 0) {
                    // Move to next position
                    guidance.setDisplayPosition(guidancePos + 1);
                }
                posItemSparseArray.append(guidance.getDisplayPosition(),
                        new Feed(feedModule.getFeedType(), feedModule.getFeedTypeId(),
                                Feed.FeedItemType.GUIDANCE, guidance, null));

                index++;
            }
        }
        return posItemSparseArray;
    }

    /**
     * With no visible items at most one card is made: circle-locked first, else small-circle when
     * hides are nonzero. Otherwise at most one of building-feed, contact-unauthorized or
     * small-circle is added, in that priority, then circle-locked and share-card if they apply,
     * for up to three cards.
     */
    private static List<Feed> buildExtraFeeds(List<Feed> feedList, FeedModule feedModule) {
        List<Feed> extraFeedList = new ArrayList<Feed>();

        FeedModule.CircleLockExtra circleLockExtra = feedModule.getCircleLockExtra();
        FeedModule.HomeExtra homeExtra = feedModule.getHomeExtra();

        if (AppUtils.isCollectionEmpty(feedList)) {
            // No secret item, show locked info as first item
            if (circleLockExtra.getCircleLockInfo() != null) {
                extraFeedList.add(new Feed(feedModule.getFeedType(), feedModule.getFeedTypeId(),
                        Feed.FeedItemType.CIRCLE_LOCKED, circleLockExtra.getCircleLockInfo(), null));
            } else if (homeExtra.getSmallCircle() && homeExtra.getNumHides() != 0) {
                extraFeedList.add(new Feed(feedModule.getFeedType(), feedModule.getFeedTypeId(),
                        Feed.FeedItemType.SMALL_CIRCLE, homeExtra.getNumHides(), null));
            }
        } else {
            if (homeExtra.getBuildingFeed()) {
                extraFeedList.add(new Feed(feedModule.getFeedType(), feedModule.getFeedTypeId(),
                        Feed.FeedItemType.BUILDING_FEED, null, null));
            } else if (homeExtra.getContactAuthorizationState() != 0) {
                extraFeedList.add(new Feed(feedModule.getFeedType(), feedModule.getFeedTypeId(),
                        Feed.FeedItemType.CONTACT_UNAUTHORIZED,
                        homeExtra.getContactAuthorizationState(), null));
            } else if (homeExtra.getSmallCircle() && homeExtra.getNumHides() != 0) {
                extraFeedList.add(new Feed(feedModule.getFeedType(), feedModule.getFeedTypeId(),
                        Feed.FeedItemType.SMALL_CIRCLE, homeExtra.getNumHides(), null));
            }

            if (circleLockExtra.getCircleLockInfo() != null) {
                extraFeedList.add(new Feed(feedModule.getFeedType(), feedModule.getFeedTypeId(),
                        Feed.FeedItemType.CIRCLE_LOCKED, circleLockExtra.getCircleLockInfo(), null));
            }

            if (homeExtra.isShowShareSmallCard()) {
                extraFeedList.add(new Feed(feedModule.getFeedType(), feedModule.getFeedTypeId(),
                        Feed.FeedItemType.SHARED_SMALL_CIRCLE, Integer.valueOf(AppModels.getInstance().getUserSettingsCache().getFriendCount()), null));
            }
        }

        return extraFeedList;
    }

    /**
     * LOAD_MORE updates only the minimum time, REFRESH updates the maximum time and timestamp, and
     * RELOAD does both. A null time keeps the module's current value.
     */
    public static void refreshModule(LoadType reqType, FeedModule feedModule,
            List<Feed> feedList, Long minTime, Long maxTime) {
        if (reqType == LoadType.LOAD_MORE || reqType == LoadType.RELOAD) {
            feedModule.setMinTime(minTime != null ? minTime : feedModule.getMinTime());
        }

        if (reqType == LoadType.REFRESH || reqType == LoadType.RELOAD) {
            feedModule.setMaxTime(maxTime != null ? maxTime : feedModule.getMaxTime());
            feedModule.setTimestamp(System.currentTimeMillis());
        }
        AppModels appModels = AppModels.getInstance();
        // The module is saved before its feeds are loaded into the feed cache with the same load
        // type.
        appModels.getFeedModuleCache().saveFeedModule(feedModule);
        appModels.getFeedCache().loadFeeds(feedModule, feedList, reqType);
    }
}
