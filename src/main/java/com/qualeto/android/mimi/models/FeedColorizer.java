/*
 * Colors feed items for display and builds string cache keys from a feed type and id. Colors come
 * from app resources: among secret, survey and circle-tag items, the even-numbered items get the
 * default color and the odd-numbered ones cycle through the colorful array. A circle-tag item
 * reuses the color last given, without taking a slot. Other item types are left uncolored and do
 * not advance the count.
 */
package com.qualeto.android.mimi.models;

import android.content.res.Resources;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedColorizer {
    private static final Logger logger = LoggerFactory.getLogger(FeedColorizer.class);
    
    /**
     * The list is changed in place. Null or empty input, a missing resource, or an empty color
     * array leave every item unchanged.
     */
    public static void assignBackgroundColors(List<Feed> feeds) {
        // Assign colors to feeds
        if (!AppUtils.isCollectionEmpty(feeds)) {
            int[] bgColors;
            int defaultBgColor;
            
            try {
                Resources res = MainApplication.getInstance().getResources();
                bgColors = res.getIntArray(R.array.secret_card_colorful_bg);
                defaultBgColor = res.getColor(R.color.secret_card_view_bg_default);
            } catch (Resources.NotFoundException e) {
                logger.warn("Read R.array.secret_card_colorful_bg error.", e);
                return;
            }
            
            if (bgColors != null && bgColors.length != 0) {
                int secretCount = 0;
                // Holds the color last given so that a following circle-tag item can share it; it
                // stays null until the first secret or survey is colored.
                Integer bgColor = null;
                
                for (Feed feed : feeds) {
                    if (feed.getFeedItemType() == Feed.FeedItemType.SECRET ||
                            feed.getFeedItemType() == Feed.FeedItemType.SURVEY ||
                            feed.getFeedItemType() == Feed.FeedItemType.CIRCLE_TAG) {
                        // A circle-tag item that comes before any colored item takes the else
                        // branch and uses up a slot like a secret.
                        if (feed.getFeedItemType() == Feed.FeedItemType.CIRCLE_TAG && bgColor != null) {
                            feed.setBgColor(bgColor);
                        } else {
                            // With 3 colors: count 0 gives -1 (default), 1 gives 0/2%3=0, 2 gives
                            // default, 3 gives 2/2%3=1, and 7 gives 6/2%3=0, wrapping back to the
                            // first color.
                            int colorIndex = secretCount % 2 == 0 ? -1 : (secretCount - 1) / 2 % bgColors.length;
                            bgColor = colorIndex == -1 ? defaultBgColor : bgColors[colorIndex];
                            secretCount++;
                            feed.setBgColor(bgColor);
                        }
                    }
                }
            }
        }
    }
    
    public static String toCacheKey(FeedType feedType, String id) {
    	// A null id becomes an empty string. No separator is inserted, so the key is the enum name
    	// followed directly by the id.
    	return new StringBuilder().append(feedType.name()).append(id==null?"":id).toString();
    }
}
