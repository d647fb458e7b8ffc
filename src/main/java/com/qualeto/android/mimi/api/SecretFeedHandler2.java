/*
 * Loads feeds, secret details and comment pages from the server, and applies optimistic like and
 * dislike votes, turning each reply into cached model state plus an observer notification. Public
 * load methods put query parameters in the request and echo context such as feed type, load type,
 * circle or secret id in the request body. onResponse routes each reply by URL, and by tag for
 * "comments", to a handler that reads that body back. Handlers parse the JSON, update the caches,
 * and call notifyChanged with a result code from 100 to 107. Votes failing with status -1000 or
 * -1001 are resent after a growing delay, tracked per tag in pendingRetries.
 */
package com.qualeto.android.mimi.api;

import android.util.SparseArray;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.FeedListBuilder;
import com.qualeto.android.mimi.models.entities.CircleTags;
import com.qualeto.android.mimi.models.entities.ObserverResult;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.CircleLockInfo;
import com.qualeto.android.mimi.models.entities.circle.CircleParticipationStatus;
import com.qualeto.android.mimi.models.entities.circle.Crowd;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.CommentListType;
import com.qualeto.android.mimi.models.entities.secret.CommentType;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedResult;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Guidance;
import com.qualeto.android.mimi.models.entities.secret.ItemGuidance;
import com.qualeto.android.mimi.models.entities.secret.LoadPageCommentDirection;
import com.qualeto.android.mimi.models.entities.secret.Promotion;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.secret.SecretCommentResultData;
import com.qualeto.android.mimi.models.entities.secret.SecretResultData;
import com.qualeto.android.mimi.models.entities.secret.Sort;
import com.qualeto.android.mimi.models.feed.FeedConverter;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.models.support.LocationHelper;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.domain.BlockedSecretsResp;
import com.qualeto.android.mimi.network.domain.ChatInfoResp;
import com.qualeto.android.mimi.network.domain.CommentResp;
import com.qualeto.android.mimi.network.domain.FeedResp;
import com.qualeto.android.mimi.network.domain.MyCircleSecretsResp;
import com.qualeto.android.mimi.network.domain.SecretResp;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.mimi.model.domain.mobile.MobileCrowd;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;
import com.qualeto.mimi.model.domain.mobile.MobileOrganizationV2;

import com.qualeto.common.api.ApiErrors;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feed 管理
 */
public class SecretFeedHandler2 extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SecretFeedHandler2.class);

    private LocationHelper locationHelper;

    private UserService userService;

    /**
     * Holds, per request tag, the last retry scheduled by retryRequest. A scheduled retry resends
     * only while it is still the entry for its tag, so replacing it, or removing the tag as the
     * vote methods do before sending, makes older retries do nothing.
     */
    private final Map<String, Runnable> pendingRetries = new HashMap<>();

    /**
     * Each path registered here has a matching branch in onResponse. The four "comments" load
     * methods share one path and are told apart there by tag.
     */
    public SecretFeedHandler2() {
        network.register("feeds/v2", this);
        network.register("secret", this);
        network.register("comments", this);
        network.register("secret/like", this);
        network.register("secret/unlike", this);
        network.register("secret/dislike", this);
        network.register("comment/like", this);
        network.register("comment/unlike", this);
        network.register("comment/dislike", this);

        network.register("chat/group/info", this);

        network.register("premium/secrets", this);
        network.register("circle/secrets", this);
        network.register("feed/blocked", this);

        // Both helpers come once from the AppModels singleton. locationHelper is read only by
        // buildFeedParams, and userService only by handleChatGroupInfo.
        locationHelper = AppModels.getInstance().getLocationHelper();

        userService = AppModels.getInstance().getUserService();
    }

    /**
     * Every outcome is sent as result code 103, the code loadSecretDetail also sends with status
     * -1 before the request. A server error keeps its status and message with no data, a parse
     * failure becomes -1004 with the load-failed text, and success carries a SecretResultData.
     */
    private void handleSecretDetail(ApiRequest request, JsonApiResponse response) {
        ApiResponse apiResponse;
        if (response.getStatusCode() != 0) {
            apiResponse = new ApiResponse(response.getStatusCode(), response.getErrMsg(), null);
        } else {
            try {
                // The JsonNode is turned back into text and parsed into the response class, a
                // pattern every handler here shares.
                SecretResp secretResp = AppModels.getInstance().getJsonMapper().parseJson(response.getJsonData().toString(), SecretResp.class);

                Secret secret = Secret.parseSecret(secretResp.getSecret());
                // The stored secret carries the paging flags of the comments stored with it, which
                // the screen reads back from it when either store changes.
                secret.setHasPrev(secretResp.hasPrev());
                secret.setHasNext(secretResp.hasNext());
                models.getSecretCache().save(secret);
                // Both the regular and hot comment lists are stored under the secret's id.
                // loadPageComments later reads the regular list from this cache to choose the
                // floor of the next page.
                models.getPersistedCommentCache().setCommentLists(secretResp.getSecret().getId(), Comment.parseComments(secretResp.getComments()), Comment.parseComments(secretResp.getHotComments()));

                // The paging flags go into the result as well as onto the stored secret, so this
                // notification carries them directly.
                SecretResultData resultData = new SecretResultData(secretResp.hasPrev(), secretResp.hasNext());
                resultData.setSecret(secret);
                resultData.setLoginUser(ScopedUser.parseScopedUser(secretResp.getLoginUser()));
                resultData.setCanTransfigure(secretResp.isCanTransfigure());
                resultData.setAvatarId(secretResp.getAvatarId());
                apiResponse = new ApiResponse(response.getStatusCode(), response.getErrMsg(), resultData);
            } catch (Exception e) {
                LOGGER.warn("handle secret detail error", e);
                apiResponse = new ApiResponse(-1004, context.getString(R.string.toast_load_failed));
            }
        }
        // The notification is sent on every path, including parse failures, so a listener that saw
        // the placeholder gets one reply per response.
        notifyChanged(new ObserverResult(103, apiResponse));
    }

    /**
     * Routing is by URL, and the "comments" URL is split further by tag. The tag "loadComments"
     * set by loadPageComments falls through to handleComments. The six vote URLs reach only
     * retryRequest, so a successful vote produces no notification, and URLs not listed are
     * ignored.
     */
    @Override
    public void onResponse(ApiRequest request, JsonApiResponse response) {
        if ("comments".equals(request.getUrl())) {
            if ("loadCommentsSort".equals(request.getTag())) {
                handleCommentsSort(request, response);
            } else if ("loadAuthorComments".equals(request.getTag())) {
                handleAuthorComments(request, response);
            } else if ("loadAuthorCommentsSort".equals(request.getTag())) {
                handleAuthorCommentsSort(request, response);
            } else {
                handleComments(request, response);
            }
        } else if ("secret".equals(request.getUrl())) {
            handleSecretDetail(request, response);
        } else if ("feeds/v2".equals(request.getUrl())) {
            handleFeeds(request, response);
        } else if ("secret/like".equals(request.getUrl())) {
            retryRequest(request, response);
        } else if ("secret/unlike".equals(request.getUrl())) {
            retryRequest(request, response);
        } else if ("secret/dislike".equals(request.getUrl())) {
            retryRequest(request, response);
        } else if ("comment/like".equals(request.getUrl())) {
            retryRequest(request, response);
        } else if ("comment/unlike".equals(request.getUrl())) {
            retryRequest(request, response);
        } else if ("comment/dislike".equals(request.getUrl())) {
            retryRequest(request, response);
        } else if ("chat/group/info".equals(request.getUrl())) {
            handleChatGroupInfo(request, response);
        } else if ("premium/secrets".equals(request.getUrl())) {
            handleMyCircleSecrets(request, response);
        } else if ("circle/secrets".equals(request.getUrl())) {
            handleMyCircleSecrets(request, response);
        } else if ("feed/blocked".equals(request.getUrl())) {
            handleBlockedSecrets(request, response);
        }
    }

    /**
     * Serves both "premium/secrets" and "circle/secrets". The request body, filled by loadFeed or
     * loadMoreFeed, supplies the feed type, load type and circle; a null circle gives a null
     * circle id for the module lookup.
     */
    private void handleMyCircleSecrets(ApiRequest request, JsonApiResponse response) {
        Map<String, Object> params = (Map<String, Object>) request.getBody();
        FeedType feedType = (FeedType) params.get("feedType");
        LoadType loadType = (LoadType) params.get("feedEvent");

        Circle circle = (Circle) params.get("circle");
        String circleId = circle == null ? null : circle.getId();

        FeedResult feedResult;
        if (response.getStatusCode() != 0) {
            feedResult = new FeedResult(100, response.getStatusCode(), response.getErrMsg(), feedType, loadType, 0);
        } else {
            JsonNode json = response.getJsonData();
            try {
                MyCircleSecretsResp resp = AppModels.getInstance().getJsonMapper().parseJson(json.toString(), MyCircleSecretsResp.class);

                // Both counts must be present. This path sends result code 102 and returns, so
                // neither the feed module nor the closing code-100 notification is touched.
                if (json.has("companyCount") && json.has("schoolCount")) {
                    // 响应带有公司和学校数量时只通知数量
                    feedResult = new FeedResult(102, response.getStatusCode(),
                            response.getErrMsg(), feedType, loadType, 0);
                    feedResult.putExtras("companyCount", resp.getCompanyCount());
                    feedResult.putExtras("schoolCount", resp.getSchoolCount());
                    notifyChanged(feedResult);
                    return;
                }

                feedResult = new FeedResult(100, response.getStatusCode(), response.getErrMsg(),
                        feedType, loadType, resp.getNumNewFeeds());
                // All data is reported only when a LOAD_MORE page comes back with no secrets.
                // Example: LOAD_MORE with an empty list gives true, while RELOAD with an empty
                // list gives false.
                feedResult.setAllData(AppUtils.isCollectionEmpty(resp.getSecrets()) && feedResult.getFeedEvent() == LoadType.LOAD_MORE);
                if (resp.getParticipationStatus() != null) {
                    feedResult.putExtras("participationStatus", CircleParticipationStatus.parse(resp.getParticipationStatus()));
                }
                if (resp.getCircleDescription() != null) {
                    feedResult.putExtras("circleDescription", resp.getCircleDescription());
                }
                if (resp.getCircleImage() != null) {
                    feedResult.putExtras("circleImage", resp.getCircleImage());
                }

                // The module is looked up by both feed type and circle id, the same pair
                // buildCircleFeedParams uses to read the paging times back.
                FeedModule feedModule = models.getFeedModuleCache().getFeedModule(feedType, circleId);
                // Lock info is replaced only when the key is present in the reply; otherwise the
                // module keeps what it had.
                if (json.has("circleLockInfo")) {
                    feedModule.getCircleLockExtra().setCircleLockInfo(CircleLockInfo.parseCircleLockInfo(circle, resp.getCircleLockInfo()));
                }
                applyGuidances(feedModule, resp.getPosToGuidances());

                List<Feed> feeds = FeedConverter.parseFeeds(feedModule, resp.getSecrets());
                // Circle tags go in only on non-LOAD_MORE loads, so the tag card is added to the
                // first page and not to each later page.
                if (loadType != LoadType.LOAD_MORE) {
                    insertCircleTags(feeds, resp.getLabels(), circle);
                }

                // The reply's minTime and maxTime are handed over with the module here, and
                // buildCircleFeedParams reads the module's min and max times to build the next
                // request.
                FeedListBuilder.refreshModule(loadType, feedModule, feeds, resp.getMinTime(), resp.getMaxTime());
            } catch (Exception e) {
                LOGGER.warn("handle load my circle secrets error", e);
                feedResult = new FeedResult(100, -1004, context.getString(R.string.toast_operation_failed),
                        feedType, loadType, 0);
            }
        }
        notifyChanged(feedResult);
    }

    /**
     * 插入圈子标签
     */
    private void insertCircleTags(List<Feed> feeds, List<String> labels, Circle circle) {
        if (circle == null || AppUtils.isCollectionEmpty(labels)) {
            return;
        }
        CircleTags circleTags = new CircleTags();
        circleTags.setCircle(circle);
        circleTags.setId(circle.getId());
        circleTags.setTags(labels);
        int index = 0;
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).getFeedItemType() == Feed.FeedItemType.SECRET) {
                ++index;
            }
            if (index == 5) {
                Feed feed = new Feed();
                feed.setFeedType(FeedType.CIRCLE);
                feed.setFeedItemType(Feed.FeedItemType.CIRCLE_TAG);
                feed.setFeedItem(circleTags);
                feeds.add(index, feed);
                // The break is needed: after the insert the count stays at 5, so without it the
                // next non-secret item, which can be the new card itself, would trigger another
                // insert on every pass.
                break;
            }
        }
    }

    /**
     * Handles the "feed/blocked" request from loadBlockedFeeds. The module for the body's feed
     * type is timestamped and saved before the feeds are parsed, and the body's load type is
     * passed to loadFeeds unchanged.
     */
    private void handleBlockedSecrets(ApiRequest request, JsonApiResponse response) {
        Map<String, Object> params = (Map<String, Object>) request.getBody();
        FeedType feedType = (FeedType) params.get("feedType");
        LoadType loadType = (LoadType) params.get("feedEvent");

        FeedResult feedResult;
        if (response.getStatusCode() != 0) {
            feedResult = new FeedResult(100, response.getStatusCode(), response.getErrMsg(), feedType, loadType, 0);
        } else {
            try {
                BlockedSecretsResp resp = AppModels.getInstance().getJsonMapper().parseJson(response.getJsonData().toString(), BlockedSecretsResp.class);
                FeedModule feedModule = models.getFeedModuleCache().getFeedModule(feedType, null);
                feedModule.setTimestamp(System.currentTimeMillis());
                models.getFeedModuleCache().saveFeedModule(feedModule);
                List<Feed> feeds = FeedConverter.parseFeeds(feedModule, resp.getFeed());
                models.getFeedCache().loadFeeds(feedModule, feeds, loadType);

                // The count reported is the number of items in this reply, not a server new-feed
                // count. A missing feed list ends up in the catch below as the -1004 result.
                feedResult = new FeedResult(100, response.getStatusCode(), response.getErrMsg(), feedType, loadType, resp.getFeed().size());
            } catch (Exception e) {
                LOGGER.warn("handle load blocked secret error", e);
                feedResult = new FeedResult(100, -1004, context.getString(R.string.toast_operation_failed),
                        feedType, loadType, 0);
            }
        }
        notifyChanged(feedResult);
    }

    /**
     * Handles "feeds/v2", the path feedRequestPath picks for the ALL and FRIEND types, and stores
     * the feeds, home extras and page mark in the type's module.
     */
    private void handleFeeds(ApiRequest request, JsonApiResponse response) {
        Map<String, Object> params = (Map<String, Object>) request.getBody();
        FeedType feedType = (FeedType) params.get("feedType");
        LoadType loadType = (LoadType) params.get("feedEvent");

        FeedResult feedResult;
        if (response.getStatusCode() != 0) {
            feedResult = new FeedResult(100, response.getStatusCode(), response.getErrMsg(), feedType, loadType, 0);
        } else {
            try {
                FeedResp resp = AppModels.getInstance().getJsonMapper().parseJson(response.getJsonData().toString(), FeedResp.class);
                FeedModule feedModule = models.getFeedModuleCache().getFeedModule(feedType, null);
                // When the reply carries organization lock info but the user has no organization,
                // the info is dropped and the user setting "organizationValidationNeeded" is saved
                // as true instead.
                if (resp.getOrganizationLockInfo() != null) {
                    if (models.getUserService().getAppOrganization() == null) {
                        settingsStore.saveUserValue(true, "organizationValidationNeeded");
                    } else {
                        feedModule.getCircleLockExtra().setCircleLockInfo(
                                CircleLockInfo.parseCircleLockInfo(models.getUserService().getAppOrganization(), resp.getOrganizationLockInfo()));
                    }
                }

                // Home extras are rebuilt only on non-LOAD_MORE replies, so later pages keep the
                // guidances, promotions and timestamp of the first page.
                if (loadType != LoadType.LOAD_MORE) {
                    applyGuidances(feedModule, resp.getPosToGuidances());
                    FeedModule.HomeExtra homeExtra = feedModule.getHomeExtra();
                    homeExtra.setBuildingFeed(resp.getBuildingFeed());
                    homeExtra.setSmallCircle(resp.getSmallCircle());
                    homeExtra.setNumHides(resp.getNumHide());
                    homeExtra.setPromotions(Promotion.parsePromotions(resp.getPromotions()));
                    feedModule.setTimestamp(System.currentTimeMillis());
                    // The share card flag is taken from user settings only for the ALL feed;
                    // FRIEND leaves whatever the module held.
                    if (feedType == FeedType.ALL) {
                        homeExtra.setShowShareSmallCard(models.getUserSettingsCache().isShareSmallCircle());
                    }
                }

                List<Feed> feeds = FeedConverter.parseFeeds(feedModule, resp.getFeeds());
                // Any load type other than LOAD_MORE is passed to the feed cache as RELOAD.
                models.getFeedCache().loadFeeds(feedModule, feeds, loadType != LoadType.LOAD_MORE ? LoadType.RELOAD : LoadType.LOAD_MORE);
                // The page mark is stored after loading and before the module is saved.
                // buildCircleFeedParams sends it as "pm" on the next LOAD_MORE for ALL and FRIEND.
                feedModule.getHomeExtra().setPageMark(resp.getPageMark());
                models.getFeedModuleCache().saveFeedModule(feedModule);

                feedResult = new FeedResult(100, response.getStatusCode(), response.getErrMsg(), feedType, loadType, resp.getNumNewFeeds());
                // Unlike in the circle handler, the all-data flag here comes straight from the
                // server.
                feedResult.setAllData(resp.isAllData());
            } catch (Exception e) {
                LOGGER.warn("handle load feeds response error", e);
                feedResult = new FeedResult(100, -1004, context.getString(R.string.toast_operation_failed),
                        feedType, loadType, 0);
            }
        }
        notifyChanged(feedResult);
    }

    /**
     * Resends a failed vote only for status -1000 or -1001; any other status, success included,
     * does nothing. The delay lives in the request body under "delayTime": the first retry waits 2
     * s and each later one doubles, capped at one hour. Trace: 2000, 4000, 8000 ms and so on; the
     * eleventh waits 2,048,000 ms, and the twelfth would be 4,096,000, so it is cut to 3,600,000
     * and stays there.
     */
    private void retryRequest(final ApiRequest request, JsonApiResponse response) {
        int statusCode = response.getStatusCode();
        if (statusCode == -1001 || statusCode == -1000) {
            Map<String, Object> params = (Map<String, Object>) request.getBody();
            final Map<String, Object> delayParam;
            long delayTime;
            // Vote requests are first sent with a null body, so the first failure takes the else
            // branch. Later retries carry the map built here, which holds "delayTime".
            if (params != null) {
                delayTime = (long) params.get("delayTime");
                delayParam = params;
            } else {
                delayTime = 0;
                delayParam = new HashMap<>();
            }

            if (delayTime == 0) {
                delayTime = 2 * 1000;
            } else {
                delayTime *= 2;
            }

            final long maxDelayTime = 60 * 60 * 1000; // 1h
            delayTime = Math.min(delayTime, maxDelayTime);

            // Writing the delay back into the body that the resent request carries is what lets
            // the next failure double it.
            delayParam.put("delayTime", delayTime);

            Runnable retry = new Runnable() {
                @Override
                public void run() {
                    // A retry fires only if it is still the entry for its tag. Example: after a
                    // like fails and a retry is pending, an unlike removes the same tag from
                    // pendingRetries, so the pending like retry returns without sending.
                    if (pendingRetries.get(request.getTag()) != this) {
                        return;
                    }
                    pendingRetries.remove(request.getTag());
                    // The resent request reuses method, URL, tag and query parameters, so
                    // onResponse routes it back into retryRequest if it fails again.
                    network.send(new ApiRequest(request.getMethod(), request.getUrl(), request.getTag(), request.getParams(), delayParam));
                }
            };
            // Putting the new retry replaces any earlier one for the same tag, which then does
            // nothing when it runs.
            pendingRetries.put(request.getTag(), retry);
            ThreadUtils.postDelayed(retry, delayTime);
        }
    }

    /**
     * Reads the feed type from the request body and stores the group chat counts under it. For
     * ORGANIZATION and CROWD, the returned circle is compared by id with the user's stored one,
     * and user settings are saved only when it changed. Each path sends result code 101 with no
     * load type.
     */
    private void handleChatGroupInfo(ApiRequest request, JsonApiResponse response) {
        Map<String, Object> params = (Map) request.getBody();
        FeedType feedType = (FeedType) params.get("feedType");
        FeedResult feedResult;
        if (response.getStatusCode() != 0) {
            feedResult = new FeedResult(101, response.getStatusCode(),
                    response.getErrMsg(), feedType, null, 0);
            notifyChanged(feedResult);
        } else {
            try {
                ChatInfoResp resp = AppModels.getInstance().getJsonMapper().parseJson(response.getJsonData().toString(), ChatInfoResp.class);
                models.getUserSettingsCache().setFeedTypeGroupChatCount(feedType, resp.getGroupChatCount());
                models.getUserSettingsCache().setFeedTypeGroupChatTodayMsgCount(feedType, resp.getGroupChatTodayMsgCount());
                // The reply's circle is cast to the organization or crowd type according to the
                // feed type; other feed types only update the counts.
                if (feedType == FeedType.ORGANIZATION) {
                    OrganizationV2 latest = OrganizationV2.parseOrganizationV2((MobileOrganizationV2) resp.getCircle());
                    if (isCircleChanged(latest, userService.getAppOrganization())) {
                        userService.getUserSettings().setOrganizationV2(latest);
                        userService.saveUserSettings();
                    }
                } else if (feedType == FeedType.CROWD) {
                    Crowd latest = Crowd.parseCrowd((MobileCrowd) resp.getCircle());
                    if (isCircleChanged(latest, userService.getUserSettings().getProfile().getAppCrowd())) {
                        userService.getUserSettings().getProfile().setAppCrowd(latest);
                        userService.saveUserSettings();
                    }
                }
                feedResult = new FeedResult(101, response.getStatusCode(), response.getErrMsg(), feedType, null, 0);
                notifyChanged(feedResult);
            } catch (ApiErrors.ApiServerException e) {
                LOGGER.warn("handle load chat group info response error", e);
                feedResult = new FeedResult(101, -1004, response.getErrMsg(),
                        feedType, null, 0);
                notifyChanged(feedResult);
            }
        }
    }

    /**
     * A null map leaves the module's guidances untouched, and an empty map replaces them with an
     * empty list. SparseArray keeps its keys sorted, so the list is ordered by position whatever
     * the map order: for positions 7 and 2, it holds position 2 first, then 7. Each ItemGuidance
     * gets 0 as its second argument.
     */
    private void applyGuidances(FeedModule feedModule, Map<Integer, List<MobileGuidance>> posToGuidances) {
        if (posToGuidances != null) {
            SparseArray<List<Guidance>> guidances = new SparseArray<>();
            for (int pos : posToGuidances.keySet()) {
                guidances.put(pos, Guidance.parseGuidances(posToGuidances.get(pos)));
            }
            FeedModule.HomeExtra homeExtra = feedModule.getHomeExtra();
            int size = guidances.size();
            List<ItemGuidance> itemGuidances = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                itemGuidances.add(new ItemGuidance(guidances.keyAt(i), 0, guidances.valueAt(i)));
            }
            homeExtra.setGuidances(itemGuidances);
        }
    }

    /**
     * True when exactly one side is null, or when both are present with different ids. The second
     * clause runs only when both sides share nullness, so a non-null latest means userCircle is
     * non-null too. Examples: null and null give false, null and a circle give true, and two
     * circles with id "a" give false. StringUtils.equals treats two null ids as equal.
     */
    private boolean isCircleChanged(Circle latest, Circle userCircle) {
        return (latest == null) != (userCircle == null)
                || (latest != null && !org.apache.commons.lang.StringUtils.equals(latest.getId(), userCircle.getId()));
    }

    /**
     * A null feed type sends nothing. With notify set, a placeholder result with status -1 and
     * RELOAD is sent first. The body echoes feed type, RELOAD and circle for the handler, and the
     * path comes from feedRequestPath.
     */
    public void loadFeed(FeedType feedType, boolean notify, Circle circle) {
        if (feedType == null) {
            return;
        }

        if (notify) {
            FeedResult feedResult = new FeedResult(100, -1, null, feedType, LoadType.RELOAD, 0);
            notifyChanged(feedResult);
        }

        String circleId = circle == null ? null : circle.getId();
        Map<String, Object> params = buildCircleFeedParams(circleId, feedType, LoadType.RELOAD);
        Map<String, Object> body = new HashMap<>();
        body.put("feedType", feedType);
        body.put("feedEvent", LoadType.RELOAD);
        body.put("circle", circle);
        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET, feedRequestPath(feedType), "loadFeed", params, body, this);
        network.send(apiRequest);
    }

    /**
     * The four HOTEST types go to "premium/secrets", ALL and FRIEND to "feeds/v2", and every other
     * type to "circle/secrets". The first and last paths are both handled by
     * handleMyCircleSecrets.
     */
    private String feedRequestPath(FeedType feedType) {
        String path;
        if (feedType == FeedType.FRIEND_HOTEST || feedType == FeedType.ORGANIZATION_HOTEST
                || feedType == FeedType.CROWD_HOTEST || feedType == FeedType.CIRCLE_HOTEST) {
            path = "premium/secrets";
        } else if (feedType == FeedType.ALL || feedType == FeedType.FRIEND) {
            path = "feeds/v2";
        } else {
            path = "circle/secrets";
        }
        return path;
    }

    /**
     * Builds the same request as loadFeed but with LOAD_MORE and without a placeholder
     * notification; the paging values come from buildCircleFeedParams.
     */
    public void loadMoreFeed(FeedType feedType, Circle circle) {
        String circleId = circle == null ? null : circle.getId();
        Map<String, Object> body = new HashMap<>();
        body.put("feedType", feedType);
        body.put("feedEvent", LoadType.LOAD_MORE);
        body.put("circle", circle);
        Map<String, Object> params = buildCircleFeedParams(circleId, feedType, LoadType.LOAD_MORE);
        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET, feedRequestPath(feedType), "loadFeed", params, body, this);
        network.send(apiRequest);
    }

    /**
     * Always sends a placeholder with status -1 first, then requests "feed/blocked" with no query
     * parameters, using a tag equal to the path.
     */
    public void loadBlockedFeeds(LoadType eventType) {
        FeedResult feedResult = new FeedResult(100, -1, null, FeedType.BLOCKED, eventType, 0);
        notifyChanged(feedResult);

        Map<String, Object> body = new HashMap<>();
        body.put("feedType", FeedType.BLOCKED);
        body.put("feedEvent", eventType);
        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET, "feed/blocked", "feed/blocked",
                Collections.<String, Object>emptyMap(), body);
        network.send(apiRequest);
    }

    /**
     * Sends a 103 placeholder with status -1, then requests the secret with a starting floor. A
     * stored floor of 0 becomes 0 for ASC and -1 for any other sort, null included, while a stored
     * floor of 12 is sent as 12. openId is added only when a comment id is given. The body is null
     * because handleSecretDetail reads nothing from it.
     */
    public void loadSecretDetail(Secret secret, String commentId) {
        String sid = secret.getId();
        ObserverResult result = new ObserverResult(103, new ApiResponse(-1, null, null));
        notifyChanged(result);

        Map<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        if (secret.getFloor() == 0) {
            params.put("floor", secret.getSort() == Sort.ASC ? 0 : -1);
        } else {
            params.put("floor", secret.getFloor());
        }
        if (commentId != null) {
            params.put("openId", commentId);
        }

        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET, "secret", "loadSecretDetail", params, null);
        network.send(apiRequest);
    }

    /**
     * Pages the cached regular comments, and sends no request when nothing is cached. The floor
     * sent is the end of the list being extended. For ASC, DOWN sends the last floor forward and
     * UP sends the first floor backward; for DESC, UP sends the first floor forward and DOWN sends
     * the last floor backward. Example: ASC floors 3 to 12 with DOWN send floor 12 and forward
     * true.
     */
    public void loadPageComments(String secretId, LoadPageCommentDirection direction, Sort sort) {
        List<Comment> commentList = models.getPersistedCommentCache().getCommentLists(secretId, sort).get(CommentListType.COMMENT);
        if (AppUtils.isCollectionEmpty(commentList)) {
            return;
        }
        int floor;
        boolean forward;
        if (sort == Sort.ASC) {
            forward = direction == LoadPageCommentDirection.DOWN;
            floor = forward ? commentList.get(commentList.size() - 1).getFloor() : commentList.get(0).getFloor();
        } else {
            forward = direction == LoadPageCommentDirection.UP;
            floor = forward ? commentList.get(0).getFloor() : commentList.get(commentList.size() - 1).getFloor();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("sid", secretId);
        params.put("floor", floor);
        params.put("forward", forward);

        Map<String, Object> body = new HashMap<>();
        body.put("secretId", secretId);
        body.put("loadPageCommentDirection", direction);

        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET, "comments", "loadComments", params, body);
        network.send(apiRequest);
    }

    /**
     * Requests the first page for a sort: DESC sends floor -1 with forward false, and ASC sends
     * floor 0 with forward true. The body carries only the secret id, so handleCommentsSort
     * records no sort.
     */
    public void loadCommentsSort(String secretId, Sort sort) {
        Map<String, Object> params = new HashMap<>();
        params.put("sid", secretId);
        params.put("floor", sort == Sort.DESC ? -1 : 0);
        params.put("forward", sort == Sort.ASC);

        Map<String, Object> body = new HashMap<>();
        body.put("secretId", secretId);

        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET, "comments", "loadCommentsSort", params, body);
        network.send(apiRequest);
    }

    /**
     * Uses the same first-page values as loadCommentsSort, limited to SECRET_AUTHOR comments. The
     * sort goes in the body so handleAuthorCommentsSort can store it for loadAuthorComments.
     */
    public void loadAuthorCommentsSort(String secretId, Sort sort) {
        Map<String, Object> params = new HashMap<>();
        params.put("sid", secretId);
        params.put("floor", sort == Sort.DESC ? -1 : 0);
        params.put("forward", sort == Sort.ASC);
        params.put("type", CommentType.SECRET_AUTHOR);

        Map<String, Object> body = new HashMap<>();
        body.put("secretId", secretId);
        body.put("sort", sort);

        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET, "comments", "loadAuthorCommentsSort", params, body);
        network.send(apiRequest);
    }

    /**
     * Sends a 106 placeholder, then pages the author-only list using the sort stored by
     * handleAuthorCommentsSort, with the same floor rules as loadPageComments. With no cached
     * comments, floor 0 and forward true ask for the start; a null sort takes the non-ASC branch.
     */
    public void loadAuthorComments(String secretId, LoadPageCommentDirection direction) {
        ObserverResult result = new ObserverResult(106, new ApiResponse(-1, null, null));
        notifyChanged(result);

        List<Comment> comments = models.getCommentListCache().getComments(secretId);
        Sort sort = models.getCommentListCache().getSort(secretId);

        int floor = 0;
        boolean forward = true;
        if (!comments.isEmpty()) {
            if (sort == Sort.ASC) {
                forward = direction == LoadPageCommentDirection.DOWN;
                floor = forward ? comments.get(comments.size() - 1).getFloor() : comments.get(0).getFloor();
            } else {
                forward = direction == LoadPageCommentDirection.UP;
                floor = forward ? comments.get(0).getFloor() : comments.get(comments.size() - 1).getFloor();
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("sid", secretId);
        params.put("floor", floor);
        params.put("forward", forward);
        params.put("type", CommentType.SECRET_AUTHOR);

        Map<String, Object> body = new HashMap<>();
        body.put("secretId", secretId);
        body.put("loadPageCommentDirection", direction);

        ApiRequest apiRequest = new ApiRequest(ApiRequest.HttpMethod.GET, "comments", "loadAuthorComments", params, body);
        network.send(apiRequest);
    }

    /**
     * Appends a page of regular comments to the persisted cache and reports code 104. Server
     * errors still carry resultData with the direction, while a parse failure sends -1004 without
     * it. increCount is the number of comments in this page.
     */
    private void handleComments(ApiRequest request, JsonApiResponse response) {
        Map<String, Object> params = (Map<String, Object>) request.getBody();
        LoadPageCommentDirection direction = (LoadPageCommentDirection) params.get("loadPageCommentDirection");

        SecretCommentResultData resultData = new SecretCommentResultData();
        resultData.setLoadPageComments(true);
        resultData.setDirection(direction);

        ApiResponse apiResponse;
        if (response.getStatusCode() != 0) {
            apiResponse = new ApiResponse(response.getStatusCode(), response.getErrMsg(), resultData);
        } else {
            try {
                CommentResp commentResp = AppModels.getInstance().getJsonMapper().parseJson(response.getJsonData().toString(), CommentResp.class);
                // The secret id comes from the request body, not from the reply, so the page is
                // stored under the secret that asked for it.
                String secretId = (String) params.get("secretId");

                models.getPersistedCommentCache().addComments(secretId, Comment.parseComments(commentResp.getComments()));

                resultData.setIncreCount(commentResp.getComments().size());
                resultData.setHasPrev(commentResp.hasPrev());
                resultData.setHasNext(commentResp.hasNext());
                apiResponse = new ApiResponse(response.getStatusCode(), response.getErrMsg(), resultData);
            } catch (Exception e) {
                LOGGER.warn("Fail to parse comments data", e);
                apiResponse = new ApiResponse(-1004, context.getString(R.string.toast_load_failed));
            }
        }
        notifyChanged(new ObserverResult(104, apiResponse));
    }

    /**
     * Replaces the persisted regular comments with the first page of the new sort and reports code
     * 105, marking the result as not a page load.
     */
    private void handleCommentsSort(ApiRequest request, JsonApiResponse response) {
        Map<String, Object> params = (Map<String, Object>) request.getBody();

        SecretCommentResultData resultData = new SecretCommentResultData();
        resultData.setLoadPageComments(false);

        ApiResponse apiResponse;
        if (response.getStatusCode() != 0) {
            apiResponse = new ApiResponse(response.getStatusCode(), response.getErrMsg(), resultData);
        } else {
            try {
                CommentResp commentResp = AppModels.getInstance().getJsonMapper().parseJson(response.getJsonData().toString(), CommentResp.class);
                String secretId = (String) params.get("secretId");

                models.getPersistedCommentCache().replaceComments(secretId, Comment.parseComments(commentResp.getComments()));

                resultData.setIncreCount(commentResp.getComments().size());
                resultData.setHasPrev(commentResp.hasPrev());
                resultData.setHasNext(commentResp.hasNext());
                apiResponse = new ApiResponse(response.getStatusCode(), response.getErrMsg(), resultData);
            } catch (Exception e) {
                LOGGER.warn("handle comments sort error", e);
                apiResponse = new ApiResponse(-1004, context.getString(R.string.toast_load_failed));
            }
        }
        notifyChanged(new ObserverResult(105, apiResponse));
    }

    /**
     * Replaces the author-only list and stores its sort, which loadAuthorComments reads to choose
     * the floor, then reports code 107.
     */
    private void handleAuthorCommentsSort(ApiRequest request, JsonApiResponse response) {
        Map<String, Object> params = (Map<String, Object>) request.getBody();

        SecretCommentResultData resultData = new SecretCommentResultData();
        resultData.setLoadPageComments(false);

        ApiResponse apiResponse;
        if (response.getStatusCode() != 0) {
            apiResponse = new ApiResponse(response.getStatusCode(), response.getErrMsg(), resultData);
        } else {
            try {
                CommentResp commentResp = AppModels.getInstance().getJsonMapper().parseJson(response.getJsonData().toString(), CommentResp.class);

                String secretId = (String) params.get("secretId");
                Sort sort = (Sort) params.get("sort");

                models.getCommentListCache().setComments(secretId, Comment.parseComments(commentResp.getComments()));
                models.getCommentListCache().setSort(secretId, sort);

                resultData.setIncreCount(commentResp.getComments().size());
                resultData.setHasPrev(commentResp.hasPrev());
                resultData.setHasNext(commentResp.hasNext());
                apiResponse = new ApiResponse(response.getStatusCode(), response.getErrMsg(), resultData);
            } catch (Exception e) {
                LOGGER.warn("handle comments sort error", e);
                apiResponse = new ApiResponse(-1004, context.getString(R.string.toast_load_failed));
            }
        }
        notifyChanged(new ObserverResult(107, apiResponse));
    }

    /**
     * Appends a page to the author-only list and reports code 106, the same code
     * loadAuthorComments uses for its placeholder.
     */
    private void handleAuthorComments(ApiRequest request, JsonApiResponse response) {
        Map<String, Object> params = (Map<String, Object>) request.getBody();
        LoadPageCommentDirection direction = (LoadPageCommentDirection) params.get("loadPageCommentDirection");

        SecretCommentResultData resultData = new SecretCommentResultData();
        resultData.setLoadPageComments(true);
        resultData.setDirection(direction);

        ApiResponse apiResponse;
        if (response.getStatusCode() != 0) {
            apiResponse = new ApiResponse(response.getStatusCode(), response.getErrMsg(), resultData);
        } else {
            try {
                CommentResp commentResp = AppModels.getInstance().getJsonMapper().parseJson(response.getJsonData().toString(), CommentResp.class);

                String secretId = (String) params.get("secretId");
                models.getCommentListCache().addComments(secretId, Comment.parseComments(commentResp.getComments()));

                resultData.setIncreCount(commentResp.getComments().size());
                resultData.setHasPrev(commentResp.hasPrev());
                resultData.setHasNext(commentResp.hasNext());
                apiResponse = new ApiResponse(response.getStatusCode(), response.getErrMsg(), resultData);
            } catch (Exception e) {
                LOGGER.warn("handle author comments error", e);
                apiResponse = new ApiResponse(-1004, context.getString(R.string.toast_load_failed));
            }
        }
        notifyChanged(new ObserverResult(106, apiResponse));
    }

    /**
     * Builds the query for ALL and FRIEND: type is always sent, and "pm" only when a page mark is
     * given. Location is added only for ALL, only once the location prompt has been shown, and
     * only when the helper returns a location.
     */
    private Map<String, Object> buildFeedParams(FeedType feedType, String pageMark) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", feedType);

        if (pageMark != null) {
            params.put("pm", pageMark);
        }

        if (feedType == FeedType.ALL) {
            BDLocation location = PrePermissionHelper.isLocationPromptShown() ? locationHelper.getLocation() : null;
            if (location != null) {
                params.put("lon", location.getLongitude());
                params.put("lat", location.getLatitude());
                params.put("coordtype", locationHelper.getCoordType());
            }
        }
        return params;
    }

    /**
     * ALL and FRIEND page by mark, which is sent only on LOAD_MORE. Other types page by time:
     * RELOAD sends no window, LOAD_MORE with a nonzero minTime sends it as "maxTime", and any
     * other load type with a nonzero maxTime sends it as "minTime". Example: a module with minTime
     * 1000 and maxTime 5000 gives maxTime=1000 on LOAD_MORE. The callers here pass only RELOAD or
     * LOAD_MORE.
     */
    private Map<String, Object> buildCircleFeedParams(String circleId, FeedType feedType, LoadType loadType) {
        Map<String, Object> params;
        FeedModule feedModule = models.getFeedModuleCache().getFeedModule(feedType, circleId);
        if (feedType == FeedType.ALL || feedType == FeedType.FRIEND) {
            String pageMark = loadType == LoadType.LOAD_MORE ? feedModule.getHomeExtra().getPageMark() : null;
            params = buildFeedParams(feedType, pageMark);
        } else {
            params = new HashMap<>();

            if (circleId != null) {
                params.put("circleId", circleId);
            }

            // outsider is true only for the OUTSIDER type and is sent on every circle request.
            params.put("outsider", feedType == FeedType.OUTSIDER);

            if ((feedModule.getMaxTime() != 0 || feedModule.getMinTime() != 0)
                    && loadType != LoadType.RELOAD) {
                if (loadType == LoadType.LOAD_MORE && feedModule.getMinTime() != 0) {
                    params.put("maxTime", feedModule.getMinTime());
                } else if (loadType != LoadType.LOAD_MORE && feedModule.getMaxTime() != 0) {
                    params.put("minTime", feedModule.getMaxTime());
                }
            }
        }
        return params;
    }

    /**
     * @return 新的 Like 状态
     */
    public boolean likeSecret(Secret secret) {
        boolean newLikeStatus = toggleSecretLike(secret);
        if (secret.isDislikedByCurUser()) {
            toggleSecretDislike(secret);
        }
        models.getSecretCache().save(secret);

        Map<String, Object> params = new HashMap<>();
        params.put("sid", secret.getId());

        String tag = "secret_like_" + secret.getId();
        network.cancel(tag);
        pendingRetries.remove(tag);
        network.send(new ApiRequest(ApiRequest.HttpMethod.POST, newLikeStatus ? "secret/like" : "secret/unlike", tag, params, null));

        return newLikeStatus;
    }

    /**
     * @return 新的 Dislike 状态
     */
    public boolean dislikeSecret(Secret secret) {
        boolean newDislikeStatus = toggleSecretDislike(secret);
        if (secret.isLikedByCurUser()) {
            toggleSecretLike(secret);
        }
        models.getSecretCache().save(secret);

        Map<String, Object> params = new HashMap<>();
        params.put("sid", secret.getId());
        params.put("cancel", !newDislikeStatus);

        String tag = "secret_dislike_" + secret.getId();
        network.cancel(tag);
        pendingRetries.remove(tag);
        network.send(new ApiRequest(ApiRequest.HttpMethod.POST, "secret/dislike", tag, params, null));

        return newDislikeStatus;
    }

    /**
     * Flips the flag and moves the count by one in the same direction; the three other toggles
     * follow the same pattern.
     */
    private boolean toggleSecretLike(Secret secret) {
        boolean newLikeStatus = !secret.isLikedByCurUser();
        secret.setLikedCount(secret.getLikedCount() + (newLikeStatus ? 1 : -1));
        secret.setLikedByCurUser(newLikeStatus);
        return newLikeStatus;
    }

    private boolean toggleSecretDislike(Secret secret) {
        boolean newDislikeStatus = !secret.isDislikedByCurUser();
        secret.setDislikedCount(secret.getDislikedCount() + (newDislikeStatus ? 1 : -1));
        secret.setDislikedByCurUser(newDislikeStatus);
        return newDislikeStatus;
    }

    /**
     * Works like likeSecret for a comment, but writes the new counts to both the persisted comment
     * cache and the author-only list cache, so both lists hold the same state.
     */
    public boolean likeComment(String secretId, Comment comment) {
        boolean newLikeStatus = toggleCommentLike(comment);
        if (comment.isDislikedByCurUser()) {
            toggleCommentDislike(secretId, comment);
        }
        models.getPersistedCommentCache().updateLikes(secretId, comment);
        models.getCommentListCache().updateLikes(secretId, comment);

        Map<String, Object> params = new HashMap<>();
        params.put("cid", comment.getId());

        String tag = "comment_like_" + comment.getId();
        network.cancel(tag);
        pendingRetries.remove(tag);
        network.send(new ApiRequest(ApiRequest.HttpMethod.POST, newLikeStatus ? "comment/like" : "comment/unlike", tag, params, null));

        return newLikeStatus;
    }

    /**
     * Mirrors likeComment, sending the new state through "cancel" under a per-comment dislike tag.
     */
    public boolean dislikeComment(String secretId, Comment comment) {
        boolean newDislikeStatus = toggleCommentDislike(secretId, comment);
        if (comment.isLikedByCurUser()) {
            toggleCommentLike(comment);
        }

        models.getPersistedCommentCache().updateLikes(secretId, comment);
        models.getCommentListCache().updateLikes(secretId, comment);

        Map<String, Object> params = new HashMap<>();
        params.put("cid", comment.getId());
        params.put("cancel", !newDislikeStatus);

        String tag = "comment_dislike_" + comment.getId();
        network.cancel(tag);
        pendingRetries.remove(tag);
        network.send(new ApiRequest(ApiRequest.HttpMethod.POST, "comment/dislike", tag, params, null));

        return newDislikeStatus;
    }

    private boolean toggleCommentLike(Comment comment) {
        boolean newLikeStatus = !comment.isLikedByCurUser();
        comment.setLikedCount(comment.getLikedCount() + (newLikeStatus ? 1 : -1));
        comment.setLikedByCurUser(newLikeStatus);
        return newLikeStatus;
    }

    private boolean toggleCommentDislike(String secretId, Comment comment) {
        boolean newDislikeStatus = !comment.isDislikedByCurUser();
        comment.setDislikedCount(comment.getDislikedCount() + (newDislikeStatus ? 1 : -1));
        comment.setDislikedByCurUser(newDislikeStatus);
        return newDislikeStatus;
    }
}
