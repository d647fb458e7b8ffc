/*
 * Drives the feed, secret-detail and comment screens. Public methods build HttpRequests that carry
 * a command, a request key, query params and an extend-info map, then hand them to httpProcessor.
 * Responses come back through onResponse and are dispatched by command. Each handler reads the
 * extend-info map its request was sent with and parses the JSON body. It updates
 * FeedModuleService, CommentService, preferences or user settings, then pushes a FeedResult or
 * ObserverResult to observers through notifyUI. Like toggles change the model at once and retry
 * network failures with a doubling delay tracked in pendingLikeRetries; outgoing comments are
 * stored locally before sending and deleted once the server accepts them.
 */
package com.qualeto.android.controller.manager;

import android.content.Intent;
import android.util.SparseArray;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.controller.activity.SecretActivity;
import com.qualeto.android.controller.observer.SecretObserver;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.domain.CommentSortComparator;
import com.qualeto.android.model.domain.FeedModule;
import com.qualeto.android.model.domain.FeedResult;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.domain.HttpJsonResponse;
import com.qualeto.android.model.domain.HttpRequest;
import com.qualeto.android.model.domain.LocalComment;
import com.qualeto.android.model.domain.ObserverResult;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.model.domain.SecretCommentResultData;
import com.qualeto.android.model.domain.SecretDetailResultData;
import com.qualeto.android.model.domain.SendCommnetResult;
import com.qualeto.android.model.domain.Sort;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.helper.LocationHelper;
import com.qualeto.android.model.service.CommentService;
import com.qualeto.android.model.service.FeedModuleService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileComment;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

/**
 * Receives responses for the nine commands registered in the constructor. The only state held here
 * is the like-retry map and the id of the secret on screen; everything else lives in the services
 * and the preference store it calls.
 */
public class FeedManager extends BaseManager {

    /**
     * Tells handleLoadFeedsResponse how to merge a feed page: LOAD_MORE appends to the cached
     * module, while RELOAD and REFRESH replace its secrets and metadata.
     */
    public enum FeedEvent {
        RELOAD, REFRESH, LOAD_MORE
    }

    /**
     * Command strings serve both as callback registration keys in the constructor and as dispatch
     * keys in onResponse, so a new command needs an entry in both places.
     */
    private static final String CMD_LOAD_FEEDS = "feeds";
    private static final String REQUEST_KEY_LOAD_FEED = "loadFeed";

    private static final String CMD_LOAD_SECRET_DETAIL = "secret";
    private static final String REQUEST_KEY_LOAD_SECRET_DETAIL = "loadSecretDetail";

    private static final String CMD_LOAD_CHAT_GROUP_INFO = "/chat/group/info";
    private static final String REQUEST_KEY_LOAD_CHAT_INFO = "loadChatGroupInfo";

    private static final String CMD_LOAD_COMMENTS = "comments";
    private static final String REQUEST_KEY_LOAD_COMMENTS = "loadComments";
    /**
     * Both comment loads share CMD_LOAD_COMMENTS, so only these request keys tell a paged load
     * from a reload after a sort change.
     */
    private static final String REQUEST_KEY_LOAD_COMMENTS_SORT = "loadCommentsSort";

    /**
     * Like and unlike requests use per-item keys built at send time, such as "secret_" plus the
     * id, rather than a constant key.
     */
    private static final String CMD_LIKE_SECRET = "secret/like";
    private static final String CMD_UNLIKE_SECRET = "secret/unlike";

    private static final String CMD_LIKE_COMMENT = "comment/like";
    private static final String CMD_UNLIKE_COMMENT = "comment/unlike";

    private static final String CMD_SEND_COMMENT = "comment/create";

    private static final Logger logger = LoggerFactory.getLogger(FeedManager.class);

    private LocationHelper locationHelper;
    private UserService userService;

    /**
     * Keys into the extend-info map that travels with each request and is read back by the
     * matching response handler. Sender and handler must agree on each key and on the type the
     * value is cast to.
     */
    private static final String EXTEND_INFO_KEY_SECRET_ID = "secretId";
    private static final String EXTEND_INFO_KEY_LOCAL_COMMENT = "localComment";
    private static final String EXTEND_INFO_KEY_FEED_EVENT = "feedEvent";
    private static final String EXTEND_INFO_KEY_FEED_TYPE = "feedType";
    private static final String EXTEND_INFO_KEY_SORT = "sort";
    private static final String EXTEND_INFO_KEY_COMMENT_SECTION = "commentSection";
    /**
     * Holds the last retry delay in milliseconds as a Long; handleReverseLikeStateResponse doubles
     * it on each failed attempt.
     */
    private static final String EXTEND_INFO_KEY_DELAY_TIME = "delayTime";

    /**
     * Type references keep full generic types so lists and maps of domain objects deserialize with
     * their element types; each is built once in the constructor.
     */
    private TypeReference<List<Secret>> feedTypeRef;
    private TypeReference<Map<Integer, List<MobileGuidance>>> guidancesTypeRef;
    private TypeReference<List<MobilePromotion>> promotionsTypeRef;
    private TypeReference<Secret> secretTypeRef;
    private TypeReference<List<MobileComment>> commentsTypeRef;

    /**
     * Maps a like request key to the one retry allowed to run for it. A new toggle removes the
     * entry, so an older scheduled retry finds it is no longer registered and does nothing. A
     * synchronized map locks on itself, so the retry synchronizes on it to make its
     * check-and-remove atomic.
     */
    private final Map<String, Runnable> pendingLikeRetries =
            Collections.synchronizedMap(new HashMap<String, Runnable>());

    /**
     * Id of the secret whose detail screen is showing, set from outside; handleSendCommentResponse
     * skips its failure notification when this matches the failed comment's secret and the app is
     * running.
     */
    private String activeSecretId;

    /**
     * A command must be registered here or its responses never reach onResponse. The injector
     * lookups rely on the context inherited from BaseManager.
     */
    public FeedManager() {
        httpProcessor.registerCallback(CMD_LOAD_FEEDS, this);
        httpProcessor.registerCallback(CMD_LOAD_SECRET_DETAIL, this);
        httpProcessor.registerCallback(CMD_LOAD_COMMENTS, this);
        httpProcessor.registerCallback(CMD_LIKE_SECRET, this);
        httpProcessor.registerCallback(CMD_UNLIKE_SECRET, this);
        httpProcessor.registerCallback(CMD_LIKE_COMMENT, this);
        httpProcessor.registerCallback(CMD_UNLIKE_COMMENT, this);
        httpProcessor.registerCallback(CMD_SEND_COMMENT, this);
        httpProcessor.registerCallback(CMD_LOAD_CHAT_GROUP_INFO, this);
        // Anonymous subclasses capture the generic argument, which a plain class literal cannot
        // carry.
        feedTypeRef = new TypeReference<List<Secret>>() {
        };
        guidancesTypeRef = new TypeReference<Map<Integer, List<MobileGuidance>>>() {
        };
        promotionsTypeRef = new TypeReference<List<MobilePromotion>>() {
        };
        locationHelper = RoboGuice.getInjector(context).getInstance(LocationHelper.class);
        userService = RoboGuice.getInjector(context).getInstance(UserService.class);

        secretTypeRef = new TypeReference<Secret>() {
        };
        commentsTypeRef = new TypeReference<List<MobileComment>>() {
        };

    }

    @Override
    public void onResponse(HttpRequest request, HttpJsonResponse response) {
        if (CMD_LOAD_COMMENTS.equals(request.getCmd())) {
            // Picks between the sort reload and the paged load by the request key, since both use
            // the same command.
            if (request.getKey() == REQUEST_KEY_LOAD_COMMENTS_SORT) {
                handleCommentsSort(request, response);
            } else {
                handleComments(request, response);
            }
        } else if (CMD_LOAD_SECRET_DETAIL.equals(request.getCmd())) {
            handleSecretDetail(request, response);
        } else if (CMD_LOAD_FEEDS.equals(request.getCmd())) {
            handleLoadFeedsResponse(request, response);
        } else if (CMD_LIKE_SECRET.equals(request.getCmd()) || CMD_UNLIKE_SECRET.equals(request.getCmd())) {
            handleReverseLikeSecretStateResponse(request, response);
        } else if (CMD_LIKE_COMMENT.equals(request.getCmd()) || CMD_UNLIKE_COMMENT.equals(request.getCmd())) {
            handleReverseLikeCommentStateResponse(request, response);
        } else if (CMD_SEND_COMMENT.equals(request.getCmd())) {
            handleSendCommentResponse(request, response);
        } else if (CMD_LOAD_CHAT_GROUP_INFO.equals(request.getCmd())) {
            handleLoadChatGroupInfoResponse(request, response);
        }
    }

    /**
     * Completes the send started by sendComment. The local comment was stored before sending, so
     * on success it is removed from the local store and the server's comment is attached. On
     * failure it is marked FAILED, and a notification may be raised.
     */
    private void handleSendCommentResponse(HttpRequest request, HttpJsonResponse response) {
        Map<String, Object> params = (Map<String, Object>) request.getExtendInfos();
        String secretId = (String) params.get(EXTEND_INFO_KEY_SECRET_ID);
        LocalComment localComment = (LocalComment) params.get(EXTEND_INFO_KEY_LOCAL_COMMENT);
        // The comment field starts null and is filled only after a successful parse, so observers
        // see null on every other path.
        SendCommnetResult result = new SendCommnetResult(secretId, null, localComment);
        Result r = new Result(response.getStatusCode(), response.getErrMsg(), result);
        if (response.getStatusCode() == 0) { // 成功
            // The local copy is deleted before parsing, so even when parsing then yields -1002 the
            // local copy is no longer stored.
            CommentService.getInstance().deleteLocalComment(secretId, localComment);
            try {
                JsonNode node = response.getData();
                MobileComment comment = jacksonMapper.fromJson(node, MobileComment.class, "comment");
                result.setComment(comment);
            } catch (JacksonMapper.JacksonException e) {
                r = new Result(-1002, context.getString(R.string.toast_send_failed), result);
            }
        } else {
            // Marks the LocalComment instance carried in the extend infos, the one the caller
            // passed to sendComment.
            localComment.setStatus(LocalComment.CommentStatus.FAILED);

            Intent intent = SecretActivity.createIntent(context, secretId, null, true);
            // A timestamp action gives each failure intent a distinct action, so intents for
            // separate failures do not compare equal under Intent.filterEquals.
            intent.setAction(String.valueOf(System.currentTimeMillis()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Notifies only when the user cannot already see the failure: the app is not running,
            // or the detail screen shows another secret. A null active id also counts as another
            // secret, since StringUtils.equals returns false for null against a non-null id.
            if (!Utils.isAppRunning(context) || !StringUtils.equals(getActiveSecretId(), secretId)) {
                notificationHelper.notifyCommon(context, intent,
                        context.getString(R.string.comment_send_failed_notification_message),
                        500);
            }
        }
        // Success and failure both end with exactly one SEND_COMMENT event.
        notifyUI(new ObserverResult(SecretObserver.Event.SEND_COMMENT, r));
    }

    /**
     * Merges a feed page into the cached FeedModule for the request's feed type and reports it as
     * a FeedResult tagged with the original event, so observers can tell a reload or refresh from
     * a page append.
     */
    private void handleLoadFeedsResponse(HttpRequest request, HttpJsonResponse response) {

        Map<String, Object> map = (Map<String, Object>) request.getExtendInfos();
        FeedType feedType = (FeedType) map.get(EXTEND_INFO_KEY_FEED_TYPE);
        FeedEvent feedEvent = (FeedEvent) map.get(EXTEND_INFO_KEY_FEED_EVENT);

        if (response.getStatusCode() == 0) {
            JsonNode node = response.getData();
            FeedResult feedResult;
            try {
                // Stays 0 for LOAD_MORE; only full loads read numNewFeeds from the body.
                int numNewFeeds = 0;
                List<Secret> secrets = jacksonMapper.fromJson(node, feedTypeRef, "feed");
                String pageMark = jacksonMapper.fromJson(node, String.class, "pageMark");
                Boolean allowConversation = jacksonMapper.fromJson(node, Boolean.class, "allowConversation");
                FeedModule feedModule = getFeedModule(feedType);
                // The first load for a feed type starts from an empty module.
                if (feedModule == null) {
                    feedModule = new FeedModule();
                }
                // Appends the new page to the list returned by getSecrets. Guidances, promotions,
                // hide counts and the timestamp are left as they were for page loads.
                if (feedEvent == FeedEvent.LOAD_MORE) {
                    List<Secret> tmp = feedModule.getSecrets();
                    tmp.addAll(secrets);
                } else {
                    Boolean isBuildingFeed = jacksonMapper.fromJson(node, Boolean.class, "buildingFeed");
                    Boolean isSmallCircle = jacksonMapper.fromJson(node, Boolean.class, "smallCircle");
                    Integer numHides = jacksonMapper.fromJson(node, Integer.class, "numHide");
                    numNewFeeds = jacksonMapper.fromJson(node, Integer.class, "numNewFeeds");
                    // Counts are optional in the body and each is saved only when present, so a
                    // stored value survives a response that omits it. Friend count uses one global
                    // key, while group chat counts are saved per feed type.
                    if (node.has("friendCount")) {
                        long friendCount = jacksonMapper.fromJson(node, long.class, "friendCount");
                        prefHelper.savePrivate(friendCount, "friendCount");
                    }
                    if (node.has("groupChatCount")) {
                        saveGroupChatCount(feedType,
                                jacksonMapper.fromJson(node, long.class, "groupChatCount").longValue());
                    }
                    if (node.has("groupChatTodayMsgCount")) {
                        saveGroupChatTodayMsgCount(feedType,
                                jacksonMapper.fromJson(node, long.class, "groupChatTodayMsgCount").longValue());
                    }
                    MobileOrganization organization = null;
                    // When present, the organization replaces the one in the user profile, and
                    // settings are persisted at once.
                    if (node.has("organization")) {
                        organization = jacksonMapper.fromJson(node, MobileOrganization.class, "organization");
                        userService.getUserSettings().getProfile().setOrganization(organization);
                        userService.persistentUserSettings();
                    }

                    // Guidances arrive keyed by feed position; the loop copies them into a
                    // SparseArray under the same int, so a list under key 3 stays at position 3.
                    Map<Integer, List<MobileGuidance>> tmpGuidances =
                            jacksonMapper.fromJson(node, guidancesTypeRef, "posToGuidances");

                    SparseArray<List<MobileGuidance>> guidances = new SparseArray<List<MobileGuidance>>();

                    Iterator<Integer> it = tmpGuidances.keySet().iterator();

                    while (it.hasNext()) {
                        int i = it.next();
                        guidances.put(i, tmpGuidances.get(i));
                    }


                    List<MobilePromotion> promotions =
                            jacksonMapper.fromJson(node, promotionsTypeRef, "promotions");
                    feedModule.setBuildingFeed(isBuildingFeed);
                    feedModule.setSmallCircle(isSmallCircle);
                    feedModule.setNumHides(numHides);
                    feedModule.setGuidances(guidances);
                    feedModule.setPromotions(promotions);
                    feedModule.setSecrets(secrets);
                    // The timestamp is set only on full loads; reload passes it to beforeYesterday
                    // to decide whether the cache is stale.
                    feedModule.setTimestamp(System.currentTimeMillis());
                }
                // Page mark and conversation flag are updated for every event, so the next
                // loadMore continues from this page.
                feedModule.setPageMark(pageMark);
                feedModule.setAllowConversation(allowConversation);

                if (feedEvent == FeedEvent.LOAD_MORE) {
                    FeedModuleService.getInstance().putFeedModule(feedModule);
                } else {
                    FeedModuleService.getInstance().saveFeedModule(feedModule);
                }
                feedResult = new FeedResult(response.getStatusCode(), response.getErrMsg(), feedType, feedModule, feedEvent, numNewFeeds);
            } catch (Exception e) {
                logger.warn(e.toString(), e);
                feedResult = new FeedResult(-1004, context.getString(R.string.toast_operation_failed), feedType, null, feedEvent, 0);
            }

            notifyUI(feedResult);
        } else {
            // Server errors pass the status and message through unchanged, with no module.
            notifyUI(new FeedResult(response.getStatusCode(), response.getErrMsg(), feedType, null, feedEvent, 0));
        }
    }

    /**
     * Answers loadSecretDetail. On success it refreshes the stored secret, sorts the comment page
     * by the sort the request asked for, caches it with the hot comments and sends
     * LOAD_SECRET_DETAIL with the data. On a non-zero status it sends the status and message
     * alone.
     */
    private void handleSecretDetail(final HttpRequest request, HttpJsonResponse response) {
        if (response.getStatusCode() != 0) {
            Result r = new Result(response.getStatusCode(), response.getErrMsg(), null);
            notifyUI(new ObserverResult(SecretObserver.Event.LOAD_SECRET_DETAIL, r));
            return;
        }
        Map<String, Object> extendInfos = (Map<String, Object>) request.getExtendInfos();
        Sort sort = (Sort) extendInfos.get(EXTEND_INFO_KEY_SORT);
        JsonNode node = response.getData();
        Result r;
        try {
            Secret secret = jacksonMapper.fromJson(node, secretTypeRef, "secret");
            updateSecret(secret);

            List<MobileComment> comments = jacksonMapper.fromJson(node, commentsTypeRef, "comments");
            List<MobileComment> hotComments = jacksonMapper.fromJson(node, commentsTypeRef, "hotComments");
            // Sorts before caching so the stored list matches the order the detail screen
            // requested; hot comments keep the order they arrived in.
            Collections.sort(comments, new CommentSortComparator(sort));

            CommentService.getInstance().put(secret.getId(), comments, hotComments);

            // A missing or null flag counts as false through BooleanUtils.isTrue.
            Boolean hasPrev = jacksonMapper.fromJson(node, Boolean.class, "hasPrev");
            Boolean hasNext = jacksonMapper.fromJson(node, Boolean.class, "hasNext");

            SecretDetailResultData data =
                    new SecretDetailResultData(secret, hotComments, comments, BooleanUtils.isTrue(hasPrev), BooleanUtils.isTrue(hasNext));
            r = new Result(response.getStatusCode(), response.getErrMsg(), data);
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            // A parse failure reports -1004 through the two-argument Result, so no data object
            // reaches observers.
            r = new Result(-1004, context.getString(R.string.toast_load_failed));
        }

        notifyUI(new ObserverResult(SecretObserver.Event.LOAD_SECRET_DETAIL, r));
    }

    /**
     * Secret and comment like responses share one handler. Success needs no action, because the
     * model was already updated when the toggle was sent.
     */
    private void handleReverseLikeSecretStateResponse(HttpRequest request, HttpJsonResponse response) {
        handleReverseLikeStateResponse(request, response);
    }

    private void handleReverseLikeCommentStateResponse(HttpRequest request, HttpJsonResponse response) {
        handleReverseLikeStateResponse(request, response);
    }

    /**
     * Only statuses -1000 and -1001 schedule a retry; success and every other error are dropped,
     * leaving the toggled state in place. The retry resends the same method, command, key and
     * params with the grown delay in its extend infos, posted through ThreadUtils.postDelayed.
     */
    private void handleReverseLikeStateResponse(final HttpRequest request, HttpJsonResponse response) {
        int code = response.getStatusCode();
        if (code == -1001 || code == -1000) {// 超时或网络连接异常，服务器内部错误,稍候重试
            Map<String, Object> extendInfos = (Map<String, Object>) request.getExtendInfos();
            // First failures arrive with null extend infos, because the like methods send none, so
            // the delay starts at 0 and a fresh map is created.
            long delayTime = 0;
            if (extendInfos != null) {
                delayTime = (Long) extendInfos.get(EXTEND_INFO_KEY_DELAY_TIME);
            } else {
                extendInfos = new HashMap<String, Object>();
            }
            // Doubles the delay, capped at one hour: 0 becomes 2,000 ms, then 4,000, 8,000 and so
            // on up to 2,048,000. The next doubling, 4,096,000, exceeds 3,600,000 and is clamped,
            // so later retries wait an hour each.
            delayTime = Math.min(delayTime == 0 ? 2 * 1000 : delayTime * 2, 60 * 60 * 1000);
            extendInfos.put(EXTEND_INFO_KEY_DELAY_TIME, delayTime);
            final Map<String, Object> finalExtendInfos = extendInfos;
            Runnable retry = new Runnable() {

                @Override
                public void run() {
                    // Runs only while still registered for its key; a newer toggle removes it and
                    // a newer failure replaces it. Check and removal happen under the map's lock,
                    // so two retries for one key cannot both pass.
                    synchronized (pendingLikeRetries) {
                        if (pendingLikeRetries.get(request.getKey()) != this) {
                            return;
                        }
                        pendingLikeRetries.remove(request.getKey());
                    }
                    // The resent request keeps the same key, so a later toggle can cancel it with
                    // cancelRequest, and its own failure brings the grown delay back into this
                    // handler.
                    httpProcessor.sendRequest(new HttpRequest(request.getMethod(), request.getCmd(),
                            request.getKey(),
                            request.getParams(), finalExtendInfos));

                }
            };
            // Registers before posting, so a newer failure for the same key overwrites this entry
            // and silences this runnable.
            pendingLikeRetries.put(request.getKey(), retry);
            ThreadUtils.postDelayed(retry, delayTime);
        }

    }

    /**
     * Stores the group chat counts for the requested feed type. The profile organization is
     * replaced only when none is set or the ids differ, so settings are written only on a change.
     * Non-zero statuses are ignored without notifying the UI.
     */
    private void handleLoadChatGroupInfoResponse(HttpRequest request, HttpJsonResponse response) {
        if (response.getStatusCode() == 0) {
            try {
                JsonNode node = response.getData();
                Map<String, Object> extendInfos = (Map<String, Object>) request.getExtendInfos();
                FeedType feedType = (FeedType) extendInfos.get(EXTEND_INFO_KEY_FEED_TYPE);
                if (node.has("groupChatCount")) {
                    saveGroupChatCount(feedType,
                            jacksonMapper.fromJson(node, long.class, "groupChatCount").longValue());
                }
                if (node.has("groupChatTodayMsgCount")) {
                    saveGroupChatTodayMsgCount(feedType,
                            jacksonMapper.fromJson(node, long.class, "groupChatTodayMsgCount").longValue());
                }
                MobileOrganization newOrg = jacksonMapper.fromJson(node, MobileOrganization.class, "organization");
                MobileOrganization myOrg = userService.getMyOrganization();
                if (myOrg == null || !StringUtils.equals(newOrg.getId(), myOrg.getId())) {
                    userService.getUserSettings().getProfile().setOrganization(newOrg);
                    userService.persistentUserSettings();
                }
            } catch (IOException e) {
                logger.warn(e.toString(), e);
            }
        }
    }

    /**
     * May return null, which reload treats as no cache and loadMore as no page mark.
     */
    public FeedModule getFeedModule(FeedType feedType) {
        return FeedModuleService.getInstance().getFeedModule(feedType);
    }

    /**
     * Shows cached data first when it exists. A network load is sent when there is no cache, or
     * when connected and the cache timestamp is before yesterday. Each send is followed by a
     * FeedResult with status -1 and no module, which observers receive after any cached result;
     * full reloads always ask for chat info.
     */
    public void reload(final FeedType feedType) {
        FeedModule feedModule = getFeedModule(feedType);
        if (feedModule == null) {
            Map<String, Object> params = getHttpParams(feedType, null);
            params.put("chatInfoNeeded", true);
            Map<String, Object> extendInfos = new HashMap<String, Object>();
            extendInfos.put(EXTEND_INFO_KEY_FEED_TYPE, feedType);
            extendInfos.put(EXTEND_INFO_KEY_FEED_EVENT, FeedEvent.RELOAD);
            HttpRequest request = new HttpRequest(HttpRequest.Method.GET, CMD_LOAD_FEEDS, REQUEST_KEY_LOAD_FEED, params,
                    extendInfos);
            httpProcessor.sendRequest(request);
            notifyUI(new FeedResult(-1, null, feedType, null, FeedEvent.RELOAD, 0));
        } else {
            notifyUI(new FeedResult(0, null, feedType, feedModule, FeedEvent.RELOAD, 0));
            if (networkHelper.isConnected()) {
                if (Utils.beforeYesterday(feedModule.getTimestamp())) {
                    Map<String, Object> params = getHttpParams(feedType, null);
                    params.put("chatInfoNeeded", true);
                    Map<String, Object> extendInfos = new HashMap<String, Object>();
                    extendInfos.put(EXTEND_INFO_KEY_FEED_TYPE, feedType);
                    extendInfos.put(EXTEND_INFO_KEY_FEED_EVENT, FeedEvent.RELOAD);
                    HttpRequest request = new HttpRequest(HttpRequest.Method.GET, CMD_LOAD_FEEDS, REQUEST_KEY_LOAD_FEED,
                            params,
                            extendInfos);
                    httpProcessor.sendRequest(request);
                    notifyUI(new FeedResult(-1, null, feedType, null, FeedEvent.RELOAD, 0));

                }
            }
        }
    }

    /**
     * Always goes to the network, sending the -1 placeholder first only when the caller wants a
     * loading state. Chat info is requested only while no group chat count is stored for this
     * type.
     */
    public void refresh(FeedType feedType, boolean needLoading) {
        if (needLoading) {
            notifyUI(new FeedResult(-1, null, feedType, null, FeedEvent.REFRESH, 0));
        }
        Map<String, Object> params = getHttpParams(feedType, null);
        params.put("chatInfoNeeded", !hasGroupChatCountKey(feedType));
        Map<String, Object> extendInfos = new HashMap<String, Object>();
        extendInfos.put(EXTEND_INFO_KEY_FEED_TYPE, feedType);
        extendInfos.put(EXTEND_INFO_KEY_FEED_EVENT, FeedEvent.REFRESH);
        HttpRequest request = new HttpRequest(HttpRequest.Method.GET, CMD_LOAD_FEEDS, REQUEST_KEY_LOAD_FEED, params,
                extendInfos);
        httpProcessor.sendRequest(request);
    }

    /**
     * Continues from the cached module's page mark. With no cached module, the request carries no
     * pm and the response still takes the append branch.
     */
    public void loadMore(FeedType feedType) {
        FeedModule feedModule = getFeedModule(feedType);
        Map<String, Object> params = getHttpParams(feedType, feedModule == null ? null : feedModule.getPageMark());
        Map<String, Object> extendInfos = new HashMap<String, Object>();
        extendInfos.put(EXTEND_INFO_KEY_FEED_TYPE, feedType);
        extendInfos.put(EXTEND_INFO_KEY_FEED_EVENT, FeedEvent.LOAD_MORE);
        HttpRequest request = new HttpRequest(HttpRequest.Method.GET, CMD_LOAD_FEEDS, REQUEST_KEY_LOAD_FEED, params,
                extendInfos);
        httpProcessor.sendRequest(request);
    }

    /**
     * Passes the feed type to FeedModuleService, while the one-argument overload used by
     * handleSecretDetail and reverseLikeSecretState does not.
     */
    public void updateSecret(FeedType feedType, Secret secret) {
        FeedModuleService.getInstance().updateSecret(feedType, secret);
    }

    /**
     * Sends the FeedType object itself as the type param, whereas feed loads send feedType.name().
     */
    public void loadChatGroupInfo(FeedType feedType) {
        Map<String, Object> extendInfos = new HashMap<String, Object>();
        extendInfos.put(EXTEND_INFO_KEY_FEED_TYPE, feedType);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", feedType);
        HttpRequest request = new HttpRequest(HttpRequest.Method.GET, CMD_LOAD_CHAT_GROUP_INFO, REQUEST_KEY_LOAD_CHAT_INFO,
                params, extendInfos);
        httpProcessor.sendRequest(request);
    }

    /**
     * A stored count is detected through the -1 default, so any value other than -1 counts as
     * present. Keys are the type's string form followed by a fixed suffix, one set per feed type.
     */
    public boolean hasGroupChatCountKey(FeedType feedType) {
        long lastGroupChatCount = prefHelper.getPrivate(long.class, feedType + "feedTypeGroupChatCount", -1l);
        return lastGroupChatCount != -1;
    }

    /**
     * Unlike hasGroupChatCountKey, this defaults to 0 when nothing is stored.
     */
    public long getGroupChatCount(FeedType feedType) {
        return prefHelper.getPrivate(long.class, feedType + "feedTypeGroupChatCount", 0l);
    }

    public long getGroupChatCountTodayMsgCount(FeedType feedType) {
        return prefHelper.getPrivate(long.class, feedType + "feedTypeGroupChatTodayMsgCount", 0l);
    }

    /**
     * Written by both feed and chat-info responses and read by the getters above; refresh checks
     * for the key through hasGroupChatCountKey.
     */
    public void saveGroupChatCount(FeedType feedType, long curGroupChatCount) {
        prefHelper.savePrivate(curGroupChatCount, feedType + "feedTypeGroupChatCount");
    }

    public void saveGroupChatTodayMsgCount(FeedType feedType, long curGroupChatTodayMsgCount) {
        prefHelper.savePrivate(curGroupChatTodayMsgCount, feedType + "feedTypeGroupChatTodayMsgCount");
    }

    /**
     * This and the following secret and comment helpers delegate straight to FeedModuleService or
     * CommentService without logic of their own.
     */
    public void updateSecret(Secret secret) {
        FeedModuleService.getInstance().updateSecret(secret);
    }

    public void removeSecretById(String secretId) {
        FeedModuleService.getInstance().removeSecretById(secretId);
    }

    public Secret querySecretById(String secretId) {
        return FeedModuleService.getInstance().querySecretById(secretId);
    }

    public void addSecret(Secret secret, FeedType feedType) {
        FeedModuleService.getInstance().addSecret(secret, feedType);
    }

    public void saveComments(String secretId, int floor, Sort sort) {
        CommentService.getInstance().save(secretId, floor, sort);
    }

    public List<LocalComment> getLocalCommentsBySecretId(String secretId) {
        return CommentService.getInstance().getLocalCommentsBySecretId(secretId);
    }

    public void deleteLocalComment(String secretId, LocalComment localComment) {
        CommentService.getInstance().deleteLocalComment(secretId, localComment);
    }

    /**
     * Read only by handleSendCommentResponse; null means no secret counts as on screen.
     */
    public void setActiveSecretId(String activeSecretId) {
        this.activeSecretId = activeSecretId;
    }

    public String getActiveSecretId() {
        return this.activeSecretId;
    }

    /**
     * Loads in two steps. It first sends LOAD_SECRET_DETAIL with status -1, built from cached
     * data, or from a Secret holding only the id when the secret is unknown. It then requests the
     * server page, and handleSecretDetail later sends the fresh result.
     */
    public void loadSecretDetail(Secret targetSecret, String openId) {
        String secretId = targetSecret.getId();
        Secret secret = querySecretById(secretId);
        if (secret == null) {
            secret = new Secret(secretId);
        }
        Map<CommentListType, List<MobileComment>> map =
                CommentService.getInstance().get(secretId, targetSecret.getSort());
        SecretDetailResultData data =
                new SecretDetailResultData(secret, map.get(CommentListType.HOT_COMMENT), map.get(CommentListType.COMMENT),
                        secret.hasPrev(), secret.hasNext());
        Result r = new Result(-1, null, data);
        notifyUI(new ObserverResult(SecretObserver.Event.LOAD_SECRET_DETAIL, r));
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sid", secretId);
        // Floor 0 on the target means no specific floor: ascending sends 0 and descending sends
        // -1. Any other floor, such as 42, is sent as is.
        if (targetSecret.getFloor() == 0) {
            params.put("floor", targetSecret.getSort() == Sort.ASC ? 0 : -1);
        } else {
            params.put("floor", targetSecret.getFloor());
        }
        if (openId != null) {
            params.put("openId", openId);
        }
        Map<String, Object> extendInfos = new HashMap<String, Object>();
        // Only the sort travels in the extend infos; handleSecretDetail uses it to order the
        // comments.
        extendInfos.put(EXTEND_INFO_KEY_SORT, targetSecret.getSort());
        HttpRequest request = new HttpRequest(HttpRequest.Method.GET, CMD_LOAD_SECRET_DETAIL,
                REQUEST_KEY_LOAD_SECRET_DETAIL, params,
                extendInfos);
        httpProcessor.sendRequest(request);
    }

    /**
     * Pages from the edge of the cached list in the direction the section asks for. When the cache
     * holds no comments for this secret and sort, nothing is sent and no event fires.
     */
    public void loadComments(String secretId, int commentSection, Sort sort) {
        List<MobileComment> comments = CommentService.getInstance().get(secretId, sort).get(CommentListType.COMMENT);
        if (!Utils.isEmpty(comments)) {
            int floor;
            boolean forward;
            // Ascending with cached floors [3, 4, 5]: section 1 sends floor 5 forward, section 0
            // sends floor 3 backward. Descending with [9, 8, 7]: section 0 sends floor 9 forward,
            // section 1 sends floor 7 backward.
            if (sort == Sort.ASC) {
                forward = commentSection == 1;
                floor = forward ? comments.get(comments.size() - 1).getFloor() : comments.get(0).getFloor();
            } else {
                forward = commentSection == 0;
                floor = forward ? comments.get(0).getFloor() : comments.get(comments.size() - 1).getFloor();
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sid", secretId);
            params.put("floor", floor);
            params.put("forward", forward);
            Map<String, Object> extendInfos = new HashMap<String, Object>();
            extendInfos.put(EXTEND_INFO_KEY_SECRET_ID, secretId);
            extendInfos.put(EXTEND_INFO_KEY_COMMENT_SECTION, commentSection);
            extendInfos.put(EXTEND_INFO_KEY_SORT, sort);
            HttpRequest request = new HttpRequest(HttpRequest.Method.GET, CMD_LOAD_COMMENTS,
                    REQUEST_KEY_LOAD_COMMENTS, params, extendInfos);
            httpProcessor.sendRequest(request);
        }
    }

    /**
     * Reloads the list from scratch in the new order. Descending sends floor -1 with forward false
     * and section 0, ascending sends floor 0 with forward true and section 1. The separate request
     * key routes the response to handleCommentsSort.
     */
    public void loadCommentsBySort(String secretId, Sort sort) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sid", secretId);
        params.put("floor", sort == Sort.DESC ? -1 : 0);
        params.put("forward", sort == Sort.ASC);
        Map<String, Object> extendInfos = new HashMap<String, Object>();
        extendInfos.put(EXTEND_INFO_KEY_SECRET_ID, secretId);
        extendInfos.put(EXTEND_INFO_KEY_COMMENT_SECTION, sort == Sort.DESC ? 0 : 1);
        extendInfos.put(EXTEND_INFO_KEY_SORT, sort);
        HttpRequest request = new HttpRequest(HttpRequest.Method.GET, CMD_LOAD_COMMENTS,
                REQUEST_KEY_LOAD_COMMENTS_SORT, params, extendInfos);
        httpProcessor.sendRequest(request);
    }

    /**
     * Adds the fetched page to the cached comments, then returns the whole cached list for the
     * request's sort. increCount is the number fetched, so a page of 10 gives 10 however many were
     * cached before.
     */
    private void handleComments(HttpRequest request, HttpJsonResponse response) {
        Map<String, Object> extendInfos = (Map<String, Object>) request.getExtendInfos();
        Integer commentSection = (Integer) extendInfos.get(EXTEND_INFO_KEY_COMMENT_SECTION);
        Sort sort = (Sort) extendInfos.get(EXTEND_INFO_KEY_SORT);

        SecretCommentResultData data = new SecretCommentResultData();
        data.setLoadPageComments(true);
        data.setLoadType(commentSection);
        Result r;
        // Errors still carry the data with section and page flag set, so observers know which
        // section failed.
        if (response.getStatusCode() != 0) {
            r = new Result(response.getStatusCode(), response.getErrMsg(), data);
            notifyUI(new ObserverResult(SecretObserver.Event.LOAD_MORE_COMMENTS, r));
            return;
        }
        JsonNode node = response.getData();
        try {
            List<MobileComment> comments = jacksonMapper.fromJson(node, commentsTypeRef, "comments");
            Boolean hasPrev = jacksonMapper.fromJson(node, Boolean.class, "hasPrev");
            Boolean hasNext = jacksonMapper.fromJson(node, Boolean.class, "hasNext");
            String secretId = (String) extendInfos.get(EXTEND_INFO_KEY_SECRET_ID);
            CommentService.getInstance().add(secretId, comments);
            data.setIncreCount(comments.size());
            data.setComments((CommentService.getInstance().get(secretId, sort).get(CommentListType.COMMENT)));
            data.setHasPrev(BooleanUtils.isTrue(hasPrev));
            data.setHasNext(BooleanUtils.isTrue(hasNext));
            r = new Result(response.getStatusCode(), response.getErrMsg(), data);

        } catch (Exception e) {
            logger.warn("Fail to parse comments data", e);
            r = new Result(-1004, context.getString(R.string.toast_load_failed));
        }

        notifyUI(new ObserverResult(SecretObserver.Event.LOAD_MORE_COMMENTS, r));
    }

    /**
     * Same shape as handleComments, but it replaces the cached comments instead of adding to them.
     * It also clears loadPageComments, sets aboutSort and reports under
     * LOAD_MORE_COMMENTS_BY_SORT.
     */
    private void handleCommentsSort(HttpRequest request, HttpJsonResponse response) {
        Map<String, Object> extendInfos = (Map<String, Object>) request.getExtendInfos();
        Integer commentSection = (Integer) extendInfos.get(EXTEND_INFO_KEY_COMMENT_SECTION);
        Sort sort = (Sort) extendInfos.get(EXTEND_INFO_KEY_SORT);
        SecretCommentResultData data = new SecretCommentResultData();
        data.setLoadPageComments(false);
        data.setLoadType(commentSection);
        Result r;
        if (response.getStatusCode() != 0) {
            r = new Result(response.getStatusCode(), response.getErrMsg(), data);
            notifyUI(new ObserverResult(SecretObserver.Event.LOAD_MORE_COMMENTS_BY_SORT, r));
            return;
        }
        JsonNode node = response.getData();
        try {
            List<MobileComment> comments = jacksonMapper.fromJson(node, commentsTypeRef, "comments");
            Boolean hasPrev = jacksonMapper.fromJson(node, Boolean.class, "hasPrev");
            Boolean hasNext = jacksonMapper.fromJson(node, Boolean.class, "hasNext");
            String secretId = (String) extendInfos.get(EXTEND_INFO_KEY_SECRET_ID);
            CommentService.getInstance().replace(secretId, comments);
            data.setAboutSort(true);
            data.setIncreCount(comments.size());
            data.setComments(CommentService.getInstance().get(secretId, sort).get(CommentListType.COMMENT));
            data.setHasPrev(BooleanUtils.isTrue(hasPrev));
            data.setHasNext(BooleanUtils.isTrue(hasNext));
            r = new Result(response.getStatusCode(), response.getErrMsg(), data);

        } catch (Exception e) {
            logger.warn(e.toString(), e);
            r = new Result(-1004, context.getString(R.string.toast_load_failed));
        }

        notifyUI(new ObserverResult(SecretObserver.Event.LOAD_MORE_COMMENTS_BY_SORT, r));
    }

    /**
     * Builds the base feed query: the type as the enum name, and pm only when a page mark exists.
     * For ALL only, it adds the last known longitude, latitude and coordinate type when a fix is
     * available.
     */
    private Map<String, Object> getHttpParams(FeedType feedType, String pageMark) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", feedType.name());
        if (pageMark != null) {
            map.put("pm", pageMark);
        }
        if (feedType == FeedType.ALL) {
            BDLocation loc = locationHelper.getLocation();
            if (loc != null) {
                map.put("lon", loc.getLongitude());
                map.put("lat", loc.getLatitude());
                map.put("coordtype", locationHelper.getCoordType());
            }
        }
        return map;
    }

    @Override
    public void clear() {
        super.clear();
        FeedModuleService.getInstance().clear();
    }


    /**
     * Toggles the like before the server answers: it flips the flag, moves the count by one (7
     * becomes 6 on unlike) and stores the secret. Any pending retry and in-flight request under
     * the same key are dropped first, so only the latest state is sent. Returns true in every
     * case.
     */
    public boolean reverseLikeSecretState(Secret secret) {
        boolean newLikeState = !secret.isLikedByCurUser();
        secret.setLikedCounts(secret.getLikedCounts() + (newLikeState ? 1 : -1));
        secret.setLikedByCurUser(newLikeState);
        updateSecret(secret);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sid", secret.getId());
        String key = "secret_" + secret.getId();
        pendingLikeRetries.remove(key);
        httpProcessor.cancelRequest(key);
        HttpRequest request = new HttpRequest(
                HttpRequest.Method.POST, newLikeState ? CMD_LIKE_SECRET : CMD_UNLIKE_SECRET,
                key, params, null);
        httpProcessor.sendRequest(request);
        return true;
    }

    /**
     * Same toggle for a comment, but only the passed MobileComment object is changed; no service
     * call stores it. The key is "comment_" plus the comment id, so secret and comment retries
     * never collide.
     */
    public boolean reverseLikeCommentState(String secretId, MobileComment comment) {
        boolean newLikeState = !comment.isLikedByCurUser();
        comment.setLikedByCurUser(!comment.isLikedByCurUser());
        comment.setLikedCount(comment.getLikedCount() + (newLikeState ? 1 : -1));

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cid", comment.getId());
        String key = "comment_" + comment.getId();
        pendingLikeRetries.remove(key);
        httpProcessor.cancelRequest(key);
        HttpRequest request = new HttpRequest(
                HttpRequest.Method.POST, newLikeState ? CMD_LIKE_COMMENT : CMD_UNLIKE_COMMENT,
                key, params, null);
        httpProcessor.sendRequest(request);

        return true;
    }

    /**
     * Stores the comment locally before sending, so it can be shown before the server answers. The
     * LocalComment rides in the extend infos so handleSendCommentResponse can delete or mark that
     * same object.
     */
    public void sendComment(String secretId, LocalComment localComment) {
        CommentService.getInstance().addLocalComment(secretId, localComment);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sid", secretId);
        params.put("content", localComment.getContent());
        Map<String, Object> extendInfos = new HashMap<String, Object>();
        extendInfos.put(EXTEND_INFO_KEY_SECRET_ID, secretId);
        extendInfos.put(EXTEND_INFO_KEY_LOCAL_COMMENT, localComment);
        HttpRequest request = new HttpRequest(HttpRequest.Method.POST, CMD_SEND_COMMENT, CMD_SEND_COMMENT, params, extendInfos);
        httpProcessor.sendRequest(request);
    }
}
