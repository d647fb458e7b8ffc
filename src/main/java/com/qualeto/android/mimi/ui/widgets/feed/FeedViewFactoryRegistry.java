/*
 * Maps a feed's item type to the factory that builds its list view. Each factory is created on
 * first request and cached in its field, so later feeds of the same type share one instance.
 * Callers ask getFactory for each feed and then call createView on the result. A cached factory
 * keeps the context from its first request; contexts passed later for that type are ignored.
 */
package com.qualeto.android.mimi.ui.widgets.feed;

import android.content.Context;

import com.qualeto.android.mimi.models.entities.secret.Feed;

public class FeedViewFactoryRegistry {
    private SecretFeedViewFactory secretFactory;
    private ContactUnauthorizedFeedViewFactory contactUnauthorizedFactory;
    private SmallCircleViewProvider smallCircleFactory;
    private SharedSmallCircleViewProvider sharedSmallCircleFactory;
    private BuildingFeedViewFactory buildingFactory;
    private GuidanceFeedViewFactory guidanceFactory;
    private PromotionFeedViewFactory promotionFactory;
    private SurveyViewProvider surveyFactory;
    private CircleLockedFeedViewFactory circleLockedFactory;
    private CircleTagsViewProvider circleTagFactory;

    /**
     * Every case has the same shape: create the factory when the field is null, then return the
     * cached one. For example, the first SECRET feed creates a SecretFeedViewFactory, and a second
     * SECRET feed gets that same object, with any listener or feed type set on it earlier. A null
     * item type fails with NullPointerException at the switch.
     */
    public FeedViewFactory getFactory(Context context, Feed feed) {
        FeedViewFactory feedViewFactory;
        switch (feed.getFeedItemType()) {
            case SECRET:
                if (secretFactory == null) {
                    secretFactory = new SecretFeedViewFactory(context);
                }
                feedViewFactory = secretFactory;
                break;
            case CONTACT_UNAUTHORIZED:
                if (contactUnauthorizedFactory == null) {
                    contactUnauthorizedFactory = new ContactUnauthorizedFeedViewFactory(context);
                }
                feedViewFactory = contactUnauthorizedFactory;
                break;
            case SMALL_CIRCLE:
                if (smallCircleFactory == null) {
                    smallCircleFactory = new SmallCircleViewProvider(context);
                }
                feedViewFactory = smallCircleFactory;
                break;
            case SHARED_SMALL_CIRCLE:
                if (sharedSmallCircleFactory == null) {
                    sharedSmallCircleFactory = new SharedSmallCircleViewProvider(context);
                }
                feedViewFactory = sharedSmallCircleFactory;
                break;
            case BUILDING_FEED:
                if (buildingFactory == null) {
                    buildingFactory = new BuildingFeedViewFactory(context);
                }
                feedViewFactory = buildingFactory;
                break;
            case GUIDANCE:
                if (guidanceFactory == null) {
                    guidanceFactory = new GuidanceFeedViewFactory(context);
                }
                feedViewFactory = guidanceFactory;
                break;
            case PROMOTION:
                if (promotionFactory == null) {
                    promotionFactory = new PromotionFeedViewFactory(context);
                }
                feedViewFactory = promotionFactory;
                break;
            case SURVEY:
                if (surveyFactory == null) {
                    surveyFactory = new SurveyViewProvider(context);
                }
                feedViewFactory = surveyFactory;
                break;
            case CIRCLE_LOCKED:
                if(circleLockedFactory == null){
                    circleLockedFactory = new CircleLockedFeedViewFactory(context);
                }
                feedViewFactory = circleLockedFactory;
                break;
            case CIRCLE_TAG:
                if(circleTagFactory == null){
                    circleTagFactory = new CircleTagsViewProvider(context);
                }
                feedViewFactory = circleTagFactory;
                break;
            // Types without a case throw instead of returning null, so each new item type needs
            // its own case and field here.
            default:
                throw new UnsupportedOperationException("Unsupported feedItemType : " + feed.getFeedItemType());
        }
        return feedViewFactory;
    }
}
