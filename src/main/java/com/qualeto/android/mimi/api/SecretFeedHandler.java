/*
 * Loads the discover feeds (topic list, topic, hot, nearby, circle, premium and subject secrets)
 * and keeps a short list of recently viewed circles. Each public load call picks a URL from the
 * module's feed type and builds query params from its time cursor and type id. It then sends a GET
 * whose body carries the load type, feed type and feed type id. When the response arrives,
 * onResponse routes it by URL to a handler that looks the FeedModule up again in the module cache
 * from those body values. The handler parses the payload, updates cursors and caches through
 * applyResult, and publishes a DiscoverResultData through notifyChanged. The recent-circle list is
 * loaded from the user settings store on first use and written back after each addition.
 */
package com.qualeto.android.mimi.api;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.DumpCircle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.discover.DiscoverResultData;
import com.qualeto.android.mimi.models.entities.discover.Topic;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.feed.FeedConverter;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.domain.CircleSecretsResp;
import com.qualeto.android.mimi.network.domain.HotSecretsResp;
import com.qualeto.android.mimi.network.domain.NearbySecretsResp;
import com.qualeto.android.mimi.network.domain.SubjectSecretsResp;
import com.qualeto.android.mimi.network.domain.TopicSecretsResp;
import com.qualeto.android.mimi.network.domain.TopicsResp;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecretFeedHandler extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SecretFeedHandler.class);

    /**
     * Stays null until getRecentCircles or addRecentCircle first needs it; loadRecentCircles fills
     * it.
     */
    private RecentCircles recentCircles;

    /**
     * Registers seven URLs; "circle/secrets" and "premium/secrets" share one handler in
     * onResponse.
     */
    public SecretFeedHandler() {
        network.register("secret/topics", this);
        network.register("topic/secrets", this);
        network.register("hot/secrets", this);
        network.register("nearby/secrets", this);
        network.register("circle/secrets", this);
        network.register("subject/secrets", this);
        network.register("premium/secrets", this);
    }

    @Override
    public void onResponse(ApiRequest req, JsonApiResponse resp) {
        String url = req.getUrl();
        if ("secret/topics".equals(url)) {
            handleTopics(req, resp);
        } else if ("topic/secrets".equals(url)) {
            handleTopicSecrets(req, resp);
        } else if ("hot/secrets".equals(url)) {
            handleHotSecrets(req, resp);
        } else if ("nearby/secrets".equals(url)) {
            handleNearbySecrets(req, resp);
        } else if ("circle/secrets".equals(url) || "premium/secrets".equals(url)) {
            handleCircleSecrets(req, resp);
        } else if ("subject/secrets".equals(url)) {
            handleSubjectSecrets(req, resp);
        }
    }

    /**
     * Publishes a RELOAD result with status -1 and an empty message before sending. It then sends
     * the params reload would build, plus lon and lat. location must be non-null, because
     * locationParams reads it directly.
     */
    public void reloadWithLocation(FeedModule feedModule, BDLocation location) {
        notifyChanged(
                new DiscoverResultData(-1, "", feedModule, LoadType.RELOAD)
        );
        Map<String, Object> params = buildQueryParams(feedModule, false);
        params.putAll(locationParams(location));
        sendRequest(feedUrl(feedModule), params, buildEventParams(feedModule, LoadType.RELOAD));
    }

    /**
     * Sends the same request as reloadWithLocation, but tagged REFRESH and with no notification
     * before sending.
     */
    public void refreshWithLocation(FeedModule feedModule, BDLocation location) {
        Map<String, Object> params = buildQueryParams(feedModule, false);
        params.putAll(locationParams(location));
        sendRequest(feedUrl(feedModule), params, buildEventParams(feedModule, LoadType.REFRESH));
    }

    /**
     * Unlike refresh, this notifies listeners with the RELOAD marker before the request goes out.
     */
    public void reload(FeedModule feedModule) {
        notifyChanged(
                new DiscoverResultData(-1, "", feedModule, LoadType.RELOAD)
        );
        reloadFeed(feedModule, feedUrl(feedModule));
    }

    public void refresh(FeedModule feedModule) {
        refreshFeed(feedModule, feedUrl(feedModule));
    }

    /**
     * This is the only path that passes loadMore=true, so it is the only one that can send a
     * maxTime cursor.
     */
    public void loadMore(FeedModule feedModule) {
        loadMoreFeed(feedModule, feedUrl(feedModule));
    }

    private void handleTopics(ApiRequest req, JsonApiResponse resp) {
        getLoadType(req);
        FeedModule feedModule = getFeedModule(req);

        DiscoverResultData result;
        // A failing status is published as RELOAD and a success as REFRESH, whatever load type the
        // request carried. On success the parsed topics replace the topic cache.
        if (resp.getStatusCode() != 0) {
            result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, LoadType.RELOAD);
        } else {
            try {
                TopicsResp topicsResp = AppModels.getInstance().getJsonMapper().parse(resp.getJsonData().toString(), TopicsResp.class);
                models.getTopicCache().setTopics(Topic.parseTopics(topicsResp.getTopics()));

                result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, LoadType.REFRESH);
            } catch (ApiErrors.ApiServerException e) {
                LOGGER.warn("handle topics error", e);
                result = new DiscoverResultData(-1004, context.getString(R.string.toast_operation_failed), feedModule, LoadType.REFRESH);
            }
        }
        notifyChanged(result);
    }

    private void handleTopicSecrets(ApiRequest req, JsonApiResponse resp) {
        LoadType loadType = getLoadType(req);
        FeedModule feedModule = getFeedModule(req);

        DiscoverResultData result;
        if (resp.getStatusCode() != 0) {
            result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, loadType);
        } else {
            try {
                TopicSecretsResp topicSecretsResp = AppModels.getInstance().getJsonMapper().parse(resp.getJsonData().toString(), TopicSecretsResp.class);

                result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, loadType);
                // Loading more stays possible unless a LOAD_MORE came back empty. For example, a
                // LOAD_MORE with zero secrets gives false, while a RELOAD or REFRESH with zero
                // secrets still gives true.
                result.setCouldLoadMore(!AppUtils.isCollectionEmpty(topicSecretsResp.getSecrets()) || result.getFeedEvent() != LoadType.LOAD_MORE);

                // Cursors and caches are written here, before the result is published at the end
                // of the method.
                applyResult(loadType, feedModule, FeedConverter.parseFeeds(feedModule, topicSecretsResp.getSecrets()),
                        topicSecretsResp.getMinTime(),
                        topicSecretsResp.getMaxTime());
            } catch (ApiErrors.ApiServerException e) {
                LOGGER.warn("handle topic secrets error", e);
                result = new DiscoverResultData(-1004, context.getString(R.string.toast_operation_failed), feedModule, loadType);
            }
        }

        notifyChanged(result);
    }


    private void handleCircleSecrets(ApiRequest req, JsonApiResponse resp) {
        LoadType loadType = getLoadType(req);
        FeedModule feedModule = getFeedModule(req);

        DiscoverResultData result;
        if (resp.getStatusCode() != 0) {
            result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, loadType);
        } else {
            JsonNode data = resp.getJsonData();

            try {
                CircleSecretsResp circleSecretsResp = AppModels.getInstance().getJsonMapper().parse(data.toString(), CircleSecretsResp.class);

                result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, loadType);
                // Same load-more rule as the topic handler: only an empty LOAD_MORE turns it off.
                result.setCouldLoadMore(!AppUtils.isCollectionEmpty(circleSecretsResp.getSecrets()) || result.getFeedEvent() != LoadType.LOAD_MORE);

                applyResult(loadType, feedModule, FeedConverter.parseFeeds(feedModule, circleSecretsResp.getSecrets()),
                        circleSecretsResp.getMinTime(),
                        circleSecretsResp.getMaxTime()
                );
            } catch (ApiErrors.ApiServerException e) {
                LOGGER.warn("handle circle secrets error", e);
                result = new DiscoverResultData(-1004, context.getString(R.string.toast_operation_failed), feedModule, loadType);
            }
        }

        notifyChanged(result);
    }

    private void handleHotSecrets(ApiRequest req, JsonApiResponse resp) {
        LoadType loadType = getLoadType(req);
        FeedModule feedModule = getFeedModule(req);

        DiscoverResultData result;
        if (resp.getStatusCode() != 0) {
            result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, loadType);
        } else {
            try {
                HotSecretsResp hotSecretsResp = AppModels.getInstance().getJsonMapper().parse(resp.getJsonData().toString(), HotSecretsResp.class);

                result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, loadType);
                // Same load-more rule: only an empty LOAD_MORE turns it off.
                result.setCouldLoadMore(!AppUtils.isCollectionEmpty(hotSecretsResp.getSecrets()) || result.getFeedEvent() != LoadType.LOAD_MORE);

                applyResult(loadType, feedModule, FeedConverter.parseFeeds(feedModule, hotSecretsResp.getSecrets()),
                        hotSecretsResp.getMinTime(),
                        hotSecretsResp.getMaxTime()
                );
            } catch (ApiErrors.ApiServerException e) {
                LOGGER.warn("handle hot secrets error", e);
                result = new DiscoverResultData(-1004, context.getString(R.string.toast_operation_failed), feedModule, loadType);
            }
        }

        notifyChanged(result);
    }

    private void handleNearbySecrets(ApiRequest req, JsonApiResponse resp) {
        LoadType loadType = getLoadType(req);
        FeedModule feedModule = getFeedModule(req);

        DiscoverResultData result;
        if (resp.getStatusCode() != 0) {
            result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, loadType);
        } else {
            try {
                NearbySecretsResp nearbySecretsResp = AppModels.getInstance().getJsonMapper().parse(resp.getJsonData().toString(), NearbySecretsResp.class);

                result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, loadType);
                result.setCouldLoadMore(!AppUtils.isCollectionEmpty(nearbySecretsResp.getSecrets()) || result.getFeedEvent() != LoadType.LOAD_MORE);

                // The nearby payload supplies no times, so passing null keeps the module's
                // existing minTime and maxTime. Only the timestamp changes, and only on REFRESH or
                // RELOAD.
                applyResult(loadType, feedModule, FeedConverter.parseFeeds(feedModule, nearbySecretsResp.getSecrets()), null, null);
            } catch (ApiErrors.ApiServerException e) {
                LOGGER.warn("handle nearby secrets error", e);
                result = new DiscoverResultData(-1004, context.getString(R.string.toast_operation_failed), feedModule, loadType);
            }
        }

        notifyChanged(result);
    }

    private void handleSubjectSecrets(ApiRequest req, JsonApiResponse resp) {
        LoadType loadType = getLoadType(req);
        FeedModule feedModule = getFeedModule(req);

        DiscoverResultData result;
        if (resp.getStatusCode() != 0) {
            result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, loadType);
        } else {
            JsonNode data = resp.getJsonData();

            try {
                SubjectSecretsResp subjectSecretsResp = AppModels.getInstance().getJsonMapper().parse(data.toString(), SubjectSecretsResp.class);

                result = new DiscoverResultData(resp.getStatusCode(), resp.getErrMsg(), feedModule, loadType);
                result.setCouldLoadMore(!AppUtils.isCollectionEmpty(subjectSecretsResp.getSecrets()) || result.getFeedEvent() != LoadType.LOAD_MORE);

                applyResult(loadType, feedModule, FeedConverter.parseFeeds(feedModule, subjectSecretsResp.getSecrets()),
                        subjectSecretsResp.getMinTime(),
                        subjectSecretsResp.getMaxTime());
            } catch (ApiErrors.ApiServerException e) {
                LOGGER.warn("handle subject secrets error", e);
                result = new DiscoverResultData(-1004, context.getString(R.string.toast_operation_failed), feedModule, loadType);
            }
        }

        notifyChanged(result);
    }

    /**
     * Moves the module's cursors according to the load type, merges non-empty pages into the feed
     * cache, and always saves the module.
     */
    private void applyResult(LoadType loadType, FeedModule feedModule, List<Feed> feeds, Long minTime, Long maxTime) {
        if (loadType == LoadType.LOAD_MORE || loadType == LoadType.RELOAD) {
            // LOAD_MORE and RELOAD move the lower cursor; a null minTime leaves it unchanged.
            feedModule.setMinTime(minTime != null ? minTime : feedModule.getMinTime());
        }
        // REFRESH and RELOAD move the upper cursor and stamp the current time, so RELOAD does
        // both. For example, RELOAD with minTime 100 and maxTime 200 sets both cursors and the
        // timestamp, while LOAD_MORE with minTime 50 sets only minTime to 50.
        if (loadType == LoadType.REFRESH || loadType == LoadType.RELOAD) {
            feedModule.setMaxTime(maxTime != null ? maxTime : feedModule.getMaxTime());
            feedModule.setTimestamp(System.currentTimeMillis());
        }

        // An empty page leaves the feed cache untouched, but the module is saved either way so
        // that cursor changes persist.
        if(!AppUtils.isCollectionEmpty(feeds)){
            models.getFeedCache().loadFeeds(feedModule, feeds, loadType);
        }
        models.getFeedModuleCache().saveFeedModule(feedModule);
    }


    /**
     * Reload and refresh send identical params; only the load type in the body differs, and that
     * decides how applyResult moves the cursors.
     */
    private void reloadFeed(FeedModule feedModule, String url) {
        sendRequest(url, buildQueryParams(feedModule, false), buildEventParams(feedModule, LoadType.RELOAD));
    }

    private void refreshFeed(FeedModule feedModule, String url) {
        sendRequest(url, buildQueryParams(feedModule, false), buildEventParams(feedModule, LoadType.REFRESH));
    }

    private void loadMoreFeed(FeedModule feedModule, String url) {
        sendRequest(url, buildQueryParams(feedModule, true), buildEventParams(feedModule, LoadType.LOAD_MORE));
    }

    /**
     * Any type not listed here throws UnsupportedOperationException before a request is built. The
     * five circle types share circle/secrets, and buildQueryParams tells them apart.
     */
    private String feedUrl(FeedModule feedModule) {
        String url;
        switch (feedModule.getFeedType()) {
            case TOPIC:
                url = "topic/secrets";
                break;
            case NEARBY:
                url = "nearby/secrets";
                break;
            case HOT:
                url = "hot/secrets";
                break;
            case SUBJECT:
                url = "subject/secrets";
                break;
            case CIRCLE_HOTEST:
                url = "premium/secrets";
                break;
            case CIRCLE:
            case CIRCLE_SQUARE_ALL:
            case CIRCLE_SQUARE_CO:
            case CIRCLE_SQUARE_OT:
            case CIRCLE_SQUARE_SL:
                url = "circle/secrets";
                break;
            case TOPIC_LIST:
                url = "secret/topics";
                break;
            default:
                throw new UnsupportedOperationException("Unsupported feed type : " + feedModule.getFeedType());
        }
        return url;
    }

    /**
     * This map becomes the request body and is all a handler gets back, so its keys must match
     * those read in getLoadType and getFeedModule.
     */
    private Map<String, Object> buildEventParams(FeedModule feedModule, LoadType loadType) {
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("feedEvent", loadType);
        eventParams.put("feedType", feedModule.getFeedType());
        eventParams.put("feedTypeId", feedModule.getFeedTypeId());
        return eventParams;
    }

    private LoadType getLoadType(ApiRequest req) {
        // Unchecked cast. It holds only for requests sent through sendRequest, whose body is the
        // map from buildEventParams.
        Map<String, Object> body = (Map<String, Object>) req.getBody();
        return (LoadType) body.get("feedEvent");
    }

    private FeedModule getFeedModule(ApiRequest req) {
        Map<String, Object> body = (Map<String, Object>) req.getBody();
        FeedType feedType = (FeedType) body.get("feedType");
        String feedTypeId = (String) body.get("feedTypeId");
        // Returns the cached instance for this type and id rather than the object the caller
        // passed in, so applyResult updates and saves whatever the module cache holds when the
        // response arrives.
        return models.getFeedModuleCache().getFeedModule(feedType, feedTypeId);
    }

    private Map<String, Object> buildQueryParams(FeedModule feedModule, boolean loadMore) {
        Map<String, Object> params = new HashMap<>();
        // The module's minTime is sent as maxTime, so the next page is bounded by the lowest time
        // already held. A minTime of 0 sends no cursor, so that load-more queries without a bound.
        if (loadMore && feedModule.getMinTime() != 0) {
            params.put("maxTime", feedModule.getMinTime());
        }

        // Types with no case here, such as NEARBY, HOT, CIRCLE_SQUARE_ALL and TOPIC_LIST, add no
        // filter. CIRCLE and CIRCLE_HOTEST both filter by circleId taken from feedTypeId.
        switch (feedModule.getFeedType()) {

            case TOPIC:
                params.put("topicId", feedModule.getFeedTypeId());
                break;
            case SUBJECT:
                params.put("subject", feedModule.getFeedTypeId());
                break;
            case CIRCLE_HOTEST:
            case CIRCLE:
                params.put("circleId", feedModule.getFeedTypeId());
                break;
            case CIRCLE_SQUARE_CO:
                params.put("organizationType", OrganizationType.COMPANY.name());
                params.put("circleType", "ORGANIZATION");
                break;
            case CIRCLE_SQUARE_OT:
                params.put("circleType", "CROWD");
                break;
            case CIRCLE_SQUARE_SL:
                params.put("organizationType", OrganizationType.SCHOOL.name());
                params.put("circleType", "ORGANIZATION");
                break;
        }

        return params;
    }

    private void sendRequest(String url, Map<String, Object> params, Map<String, Object> body) {
        // Every feed request is a GET that uses the URL for both URL arguments and passes this
        // handler as the last argument.
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET, url, url, params, body, this);
        network.send(request);
    }

    private Map<String, Object> locationParams(BDLocation location) {
        Map<String, Object> params = new HashMap<>();
        // The location variants merge these longitude and latitude values into the query params.
        params.put("lon", location.getLongitude());
        params.put("lat", location.getLatitude());
        return params;
    }


    /**
     * 返回最近查看的圈子
     */

    public List<Circle> getRecentCircles() {
        // Loads on first call. The list returned is the live one, so changes a caller makes to it
        // change this handler's state.
        if (recentCircles == null) {
            loadRecentCircles();
        }
        return recentCircles.getCircles();
    }

    private void loadRecentCircles() {
        // 先取最近新增的圈子数据
        List<Circle> recentCircles = settingsStore.getUserValue(
                new TypeReference<List<Circle>>() {
                }, "recent_search_circles", new ArrayList<Circle>());

        // 如果没有，则取旧的最近查看的圈子数据
        if (recentCircles == null || recentCircles.isEmpty()) {
            // The list from the older key is only used in memory; it is saved under
            // recent_search_circles when addRecentCircle next runs.
            recentCircles = DumpCircle.parseToCircles(settingsStore.getUserValue(
                    new TypeReference<List<DumpCircle>>() {
                    }, "recentViewCircles", new ArrayList<DumpCircle>()));
        }

        this.recentCircles = new RecentCircles(recentCircles);
    }

    public void addRecentCircle(Circle circle) {
        // A null circle is ignored, and nothing is saved.
        if (circle != null) {
            if (recentCircles == null) {
                loadRecentCircles();
            }

            recentCircles.add(circle);
            // Saves the whole list, already capped at five, after every add.
            settingsStore.saveUserValue(recentCircles.getCircles(), "recent_search_circles");
        }
    }

    public void removeRecentCircle(Circle circle) {
        // Removes the circle from the live in-memory list. Only addRecentCircle writes to the
        // settings store, so the removal reaches it when a later add saves the list.
        getRecentCircles().remove(circle);
    }

    /**
     * Holds circles most recent first, with no repeated id and at most five entries.
     */
    class RecentCircles {
        List<Circle> circles;

        public RecentCircles(List<Circle> initialCircles) {
            this.circles = initialCircles;
        }

        public void add(Circle circle) {

            if (circle != null) {
                // Breaking right after the removal stops the for-each loop from advancing over a
                // changed list, which would throw ConcurrentModificationException.
                for (Circle c : circles) {
                    // 找到相同元素后就退出，因为每次都是把没有重复的值加入，所以正常情况下不会有多个重复元素
                    if (StringUtils.equals(c.getId(), circle.getId())) {
                        circles.remove(c);
                        break;
                    }
                }
                // For example, with [a,b,c,d,e], adding c gives [c,a,b,d,e]. Adding a new f gives
                // [f,a,b,c,d,e], and the trim below cuts that to [f,a,b,c,d].
                circles.add(0, circle);
                if (circles.size() > 5) {
                    // Copying the subList into a new ArrayList makes it independent of the longer
                    // list. A list returned earlier by getCircles still refers to the old
                    // six-entry list.
                    circles = new ArrayList<Circle>(circles.subList(0, 5));
                }
            }
        }

        public List<Circle> getCircles() {
            return circles;
        }
    }
}
