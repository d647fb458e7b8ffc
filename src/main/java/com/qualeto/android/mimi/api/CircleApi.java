/*
 * Wraps the circle, crowd and organization endpoints of the server API, turning each call into an
 * ApiRequest and each reply into an observer notification or a posted result event. The older
 * crowd, split and profile calls go out through network.send and come back through onResponse,
 * which dispatches by URL to a handler that parses the JSON and calls notifyChanged with a numeric
 * code. The newer calls give their own ResponseCallback to sendRequest or sendWithDialog, parse
 * the reply, sometimes write it into the CircleCache or the user settings, and then postEvent a
 * typed result. The cancel methods at the end pass the key strings used by the loading and search
 * requests to cancelRequests.
 */
package com.qualeto.android.mimi.api;

import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.CircleCache;
import com.qualeto.android.mimi.models.entities.ObserverResult;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.Crowd;
import com.qualeto.android.mimi.models.entities.circle.CrowdEntry;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.circle.RecommendedCircle;
import com.qualeto.android.mimi.models.entities.discover.RecommendType;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.result.CircleGroupsResult;
import com.qualeto.android.mimi.models.result.CircleListResult;
import com.qualeto.android.mimi.models.result.CirclePageResult;
import com.qualeto.android.mimi.models.result.ContentResult;
import com.qualeto.android.mimi.models.result.FlagResult;
import com.qualeto.android.mimi.models.result.PagedCircleResult;
import com.qualeto.android.mimi.models.result.PlainResult;
import com.qualeto.android.mimi.models.result.ProfileResult;
import com.qualeto.android.mimi.models.result.RecommendationResult;
import com.qualeto.android.mimi.models.result.TitleResult;
import com.qualeto.android.mimi.models.result.UnauthorizedResult;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.RequestManager;
import com.qualeto.android.mimi.network.domain.CategoriesResp;
import com.qualeto.android.mimi.network.domain.CategoryCirclesResp;
import com.qualeto.android.mimi.network.domain.CircleSearchResp;
import com.qualeto.android.mimi.network.domain.CircleSplitsResp;
import com.qualeto.android.mimi.network.domain.FollowCirclesResp;
import com.qualeto.android.mimi.network.domain.GetCrowdsResp;
import com.qualeto.android.mimi.network.domain.OrganizationSearchResp;
import com.qualeto.android.mimi.network.domain.OrganizationSuggestionsResp;
import com.qualeto.android.mimi.network.domain.RecommendCirclesResp;
import com.qualeto.android.mimi.network.domain.UserProfileResp;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.mimi.model.domain.mobile.MobileCircle;
import com.qualeto.mimi.model.domain.mobile.MobileRecommendedCircle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses network, jsonMapper and models, and the notifyChanged, postEvent, sendRequest,
 * sendWithDialog and cancelRequests methods, none of which are declared here, so they come from
 * BaseController.
 */
public class CircleApi extends BaseController {
    private static final Logger LOG = LoggerFactory.getLogger(ChatMessageManager.class);

    /**
     * Requests sent through RequestManager.send to these URLs are delivered back to onResponse
     * below. Requests sent with sendRequestWithCallback or sendWithDialog use their own callbacks
     * instead.
     */
    public CircleApi() {
        network.register("crowd/apply", this);
        network.register("crowds", this);
        network.register("user/profile", this);
        network.register("circle/splits", this);
        network.register("named/user", this);
        network.register("named/user/sync", this);
    }

    /**
     * Dispatches on the exact request URL, so a request must be built with the same string that
     * was registered for it. A registered URL with no branch here, such as named/user, produces no
     * notification at all.
     */
    @Override
    public void onResponse(final ApiRequest request, final JsonApiResponse response) {
        if ("crowds".equals(request.getUrl())) {
            handleCrowds(request, response);
        } else if ("crowd/apply".equals(request.getUrl())) {
            // Crowd applications get code 3 and are passed through without parsing: the raw JSON,
            // status and message reach observers unchanged, whether the call succeeded or failed.
            notifyChanged(new ObserverResult(3, new ApiResponse(
                    response.getStatusCode(), response.getErrMsg(), response.getJsonData())));
        } else if ("circle/splits".equals(request.getUrl())) {
            handleCircleSplits(request, response);
        } else if ("user/profile".equals(request.getUrl())) {
            handleUserProfile(request, response);
        }
    }

    @Deprecated
    public void requestUserProfile(Circle circle) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("crowdId", circle.getId());
        network.send(new ApiRequest(ApiRequest.HttpMethod.POST, "user/profile", null, params, null));
    }

    /**
     * Notifies observers with code 5 in every outcome. A non-zero status gives a null payload with
     * the server's status. A zero status gives the parsed UserProfile. Any exception while parsing
     * gives status -1004 with the server's message and a null payload.
     */
    private void handleUserProfile(ApiRequest request, JsonApiResponse response) {
        if (response.getStatusCode() != 0) {
            notifyChanged(new ObserverResult(5, new ApiResponse(
                    response.getStatusCode(), response.getErrMsg(), null)));
        } else {
            try {
                // The JSON is turned back into a string and parsed again into the response type. A
                // null jsonData on a zero status would throw here, and that is caught below.
                UserProfileResp result = jsonMapper.fromJson(response.getJsonData().toString(),
                        UserProfileResp.class);

                notifyChanged(new ObserverResult(5, new ApiResponse(
                        response.getStatusCode(),
                        response.getErrMsg(), UserProfile.parseUserProfile(result.getProfile()))));
            } catch (Exception e) {
                LOG.error("handle set my crowd error!", e);
                notifyChanged(new ObserverResult(5, new ApiResponse(
                        -1004, response.getErrMsg(), null)));
            }
        }
    }

    /**
     * Same pattern as handleUserProfile, but with code 4 and a list of Circles as the payload.
     * Only ApiServerException is caught here, so other exceptions thrown during parsing are not
     * turned into a -1004 notification.
     */
    private void handleCircleSplits(ApiRequest request, JsonApiResponse response) {
        if (response.getStatusCode() != 0) {
            notifyChanged(new ObserverResult(4, new ApiResponse(
                    response.getStatusCode(), response.getErrMsg(), null)));
        } else {
            try {
                CircleSplitsResp result = jsonMapper.fromJson(response.getJsonData().toString(),
                        CircleSplitsResp.class);

                notifyChanged(new ObserverResult(4, new ApiResponse(
                        response.getStatusCode(),
                        response.getErrMsg(), Circle.parseCircles(result.getCircles()))));
            } catch (ApiErrors.ApiServerException e) {
                notifyChanged(new ObserverResult(4, new ApiResponse(
                        -1004, response.getErrMsg(), null)));
                // The -1004 notification is sent before the error is logged, so observers hear of
                // the failure even if logging throws.
                LOG.error("handle get crowd splits error!", e);
            }
        }
    }

    /**
     * Public, unlike the other two handlers, but it follows the same contract with code 2. On
     * success the payload is a List of CrowdEntry, one per server entry, with each entry's crowds
     * parsed by Crowd.parseList.
     */
    public void handleCrowds(ApiRequest request, JsonApiResponse response) {
        if (response.getStatusCode() != 0) {
            notifyChanged(new ObserverResult(2, new ApiResponse(
                    response.getStatusCode(), response.getErrMsg(), null)));
        } else {
            try {
                GetCrowdsResp result = jsonMapper.fromJson(response.getJsonData().toString(), GetCrowdsResp.class);

                List<CrowdEntry> crowdEntries = new ArrayList<CrowdEntry>();
                // Keeps the server's entry order. For example, entries A then B give crowdEntries
                // [A, B]. An empty entries list still notifies success with an empty list rather
                // than null.
                for (GetCrowdsResp.GetCrowdsEntry entry : result.getCrowds().getEntries()) {
                    CrowdEntry crowdEntry = new CrowdEntry(entry.getKey(), Crowd.parseList(entry.getValue()));
                    crowdEntries.add(crowdEntry);
                }

                notifyChanged(new ObserverResult(2, new ApiResponse(
                        response.getStatusCode(),
                        response.getErrMsg(), crowdEntries)));
            } catch (ApiErrors.ApiServerException e) {
                notifyChanged(new ObserverResult(2, new ApiResponse(
                        -1004, response.getErrMsg(), null)));
                LOG.error("handle get crowd error!", e);
            }
        }
    }

    /**
     * 申请一个群组
     */
    public void applyCrowd(String name,
                           String reason) {
        // The reply arrives through onResponse as the unparsed code 3 notification. Both fields
        // are sent even when null.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("reason", reason);
        network.send(new ApiRequest(ApiRequest.HttpMethod.POST, "crowd/apply", null,
                params, null));
    }

    /**
     * 按圈子类型查询拆分的圈子
     *
     */
    public void requestCircleSplits(Circle.CircleType circleType) {
        // Reply goes through onResponse to handleCircleSplits and arrives as notification code 4.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("circle", circleType);
        network.send(new ApiRequest(ApiRequest.HttpMethod.GET, "circle/splits", null,
                params, null));
    }

    /**
     * Loads one page of circles for a category into the CircleCache and then posts a FlagResult
     * whose enabled flag tells subscribers whether another page may follow. cancelCategoryCircles
     * and cancelCategoryCircleLoad stop it through its key.
     */
    public void loadCategoryCircles(final String categoryId, final int pm) {
        Map<String, Object> params = new HashMap<>();
        params.put("categoryId", categoryId);
        // pm is boxed to an Integer here, which is what lets the callback cast it back.
        params.put("pm", pm);

        String key = "loadCategoryCircles";
        ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.GET, "circles", key,
                                        params);
        sendRequest(req, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                FlagResult result = new FlagResult(response.getStatusCode(), response.getErrMsg());
                if (response.isSuccess()) {
                    try {
                        CategoryCirclesResp resp = jsonMapper.fromJson(response.getJsonData().toString(),
                                                                       CategoryCirclesResp.class);
                        List<OrganizationV2> circles = OrganizationV2.parseOrganizationV2s(resp.getCircles());
                        CircleCache circleCache = models.getCircleCache();
                        // Reads pm back from the request instead of using the captured argument.
                        // The two hold the same value because the map was filled above.
                        Integer pageMark = (Integer) request.getParams().get("pm");
                        // The third argument is true only for the first page, pm 0. Any other pm
                        // passes false. The total count is stored after the list in every
                        // successful parse.
                        circleCache.saveOrganizations(categoryId, circles, pageMark == 0);
                        circleCache.saveOrganizationCount(categoryId, resp.getTotalCount());
                        // Enabled is true only when exactly 10 circles came back. For example, 10
                        // gives true, while 9 or 0 gives false, so a page that returns 10 is
                        // treated as possibly having more.
                        result.setEnabled(resp.getCircles().size() == 10);
                    } catch (ApiErrors.ApiServerException e) {
                        LOG.error("handle load category circles error!", e);
                    }
                }
                // Posted in every case. On a failed status the flag keeps its constructed value
                // and the cache is untouched. On a parse error the status stays successful but
                // nothing is cached.
                postEvent(result);
            }
        });
    }

    /**
     * Stores the categories of one circle in the circle cache under circleId. The posted
     * UnauthorizedResult carries only the status and message, so subscribers must read the
     * categories from the cache.
     */
    public void loadCircleCategories(final String circleId) {
        Map<String, Object> params = new HashMap<>();
        params.put("circleId", circleId);

        String key = "loadCircleCategories";
        ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.GET, "circle/categories", key,
                                        params);
        sendRequest(req, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                UnauthorizedResult result = new UnauthorizedResult(response.getStatusCode(), response.getErrMsg());
                if (response.isSuccess()) {
                    try {
                        CategoriesResp resp = jsonMapper.fromJson(response.getJsonData().toString(),
                                                                  CategoriesResp.class);
                        List<CircleCategory> categories = CircleCategory.parseCircleCategories(resp.getCategories());
                        // Reaches the cache through the AppModels singleton, where
                        // loadCategoryCircles uses the models field.
                        AppModels.getInstance().getCircleCache().saveCategories(circleId, categories);
                    } catch (ApiErrors.ApiServerException e) {
                        LOG.error("handle circle categories error!", e);
                    }
                }
                postEvent(result);
            }
        });
    }

    /**
     * Either field may be null and is then left out of the request. Passing both null sends an
     * empty POST to named/user/sync.
     */
    public void updateNicknameAndAvatar(BaseMimiActivity activity, String nickname, File avatar) {
        Map<String, Object> params = new HashMap<>();
        if (nickname != null) {
            params.put("nickname", nickname);
        }
        if (avatar != null) {
            params.put("avatar", avatar);
        }

        // The method depends only on the avatar. For example, nickname "a" with no file sends a
        // plain POST, while any non-null File switches to MULTIPART_POST so the file can be
        // uploaded.
        ApiRequest request = new ApiRequest(avatar == null ? ApiRequest.HttpMethod.POST : ApiRequest.HttpMethod.MULTIPART_POST,
                                            "named/user/sync", null, params, null);
        submitProfileRequest(activity, request);
    }

    /**
     * The nickname is always put, even if null. The reply is handled by submitProfileRequest,
     * which saves the returned profile into the user settings.
     */
    public void updateNickname(BaseMimiActivity activity, String nickname) {
        Map<String, Object> params = new HashMap<>();
        params.put("nickname", nickname);

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST,
                                            "named/user", null, params, null);
        submitProfileRequest(activity, request);
    }

    /**
     * Shares the key searchOrg with the category branch of searchCircles, so
     * cancelOrganizationSearch stops both.
     */
    public void searchOrganizations(final String keyword, final boolean fullSearch) {
        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keyword);

        String key = "searchOrg";
        ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.GET, "organization/search", key,
                                        params);
        sendRequest(req, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                PagedCircleResult result = new PagedCircleResult(response.getStatusCode(), response.getErrMsg());
                // fullSearch echoes the caller's argument, not anything from the server. The keyword
                // is stored so subscribers can match results to the query that
                // produced them.
                result.setFullSearch(fullSearch);
                result.setKeyword(keyword);

                if (response.isSuccess()) {
                    try {
                        OrganizationSearchResp resp = jsonMapper.fromJson(response.getJsonData().toString(),
                                                                         OrganizationSearchResp.class);
                        // On a parse error circles are left unset while the status still reports
                        // success, so subscribers see a success with no circles.
                        result.setCircles(Circle.parseCircles(resp.getOrganizations()));
                    } catch (ApiErrors.ApiServerException e) {
                        LOG.error("handle search org response error", e);
                    }
                }
                postEvent(result);
            }
        });
    }

    /**
     * Uses the same user/profile URL that onResponse handles. Because it goes through
     * sendWithDialog with its own callback, the reply reaches submitProfileRequest and a
     * ProfileResult event, not the code 5 notification.
     */
    public void loadOrganizationProfile(BaseMimiActivity activity, String organizationId) {
        Map<String, Object> params = new HashMap<>();
        params.put("organizationId", organizationId);

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST, "user/profile", "userProfile", params);
        submitProfileRequest(activity, request);
    }

    /**
     * A null categoryId searches all circles through circle/search under the key searchCircle and
     * posts a CirclePageResult. Any other value searches organizations within that category under
     * the key searchOrg and posts a PagedCircleResult.
     */
    public void searchCircles(final String categoryId, final String keyword) {
        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keyword);

        if (categoryId == null) {
            String key = "searchCircle";
            ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.GET, "circle/search", key,
                                            params);
            sendRequest(req, new RequestManager.ResponseCallback() {
                @Override
                public void onResponse(ApiRequest request, JsonApiResponse response) {
                    CirclePageResult result = new CirclePageResult(response.getStatusCode(), response.getErrMsg());
                    // The keyword is echoed in the result so a subscriber can tell which query
                    // these results belong to.
                    result.setKeyword(keyword);

                    if (response.isSuccess()) {
                        try {
                            CircleSearchResp resp = jsonMapper.fromJson(response.getJsonData().toString(),
                                                                                CircleSearchResp.class);
                            result.setCircles(Circle.parseCircles(resp.getCircles()));
                        } catch (ApiErrors.ApiServerException e) {
                            LOG.error("handle search circle response error", e);
                        }
                    }
                    postEvent(result);
                }
            });
        } else {
            // categoryId is added only here, so the circle/search request carries the keyword
            // alone.
            params.put("categoryId", categoryId);
            String key = "searchOrg";
            ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.GET, "organization/search", key,
                                            params);
            sendRequest(req, new RequestManager.ResponseCallback() {
                @Override
                public void onResponse(ApiRequest request, JsonApiResponse response) {
                    PagedCircleResult result = new PagedCircleResult(response.getStatusCode(), response.getErrMsg());
                    // This branch sets no fullSearch value, unlike searchOrganizations.
                    result.setKeyword(keyword);

                    if (response.isSuccess()) {
                        try {
                            OrganizationSearchResp resp = jsonMapper.fromJson(response.getJsonData().toString(),
                                                                              OrganizationSearchResp.class);
                            result.setCircles(Circle.parseCircles(resp.getOrganizations()));
                        } catch (ApiErrors.ApiServerException e) {
                            LOG.error("handle search org response error", e);
                        }
                    }
                    postEvent(result);
                }
            });
        }
    }

    /**
     * Shared by updateNicknameAndAvatar, updateNickname and loadOrganizationProfile. On success it
     * parses the returned profile, stores it in the user settings, persists the settings and
     * attaches the profile to the posted ProfileResult.
     */
    private void submitProfileRequest(BaseMimiActivity activity, final ApiRequest request) {
        sendWithDialog(activity, request, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest req, JsonApiResponse response) {
                ProfileResult result = new ProfileResult(response.getStatusCode(), response.getErrMsg());
                if (response.isSuccess()) {
                    try {
                        UserProfile profile = UserProfile.parseUserProfile(
                                jsonMapper.fromJson(response.getJsonData().toString(), UserProfileResp.class).getProfile());
                        UserService service = models.getUserService();
                        // setProfile comes before saveUserSettings so that the save writes the new
                        // profile. Reversing them would persist the old one.
                        service.getUserSettings().setProfile(profile);
                        service.saveUserSettings();
                        result.setProfile(profile);
                    } catch (Exception e) {
                        LOG.error("handle set org response error", e);
                    }
                }
                postEvent(result);
            }
        });
    }

    /**
     * Posts a PlainResult with only the status and message. The reply body is not read.
     */
    public void createOrganization(BaseMimiActivity activity, final String name) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);

        sendWithDialog(activity, new ApiRequest(ApiRequest.HttpMethod.POST, "organization/apply", "createOrg", params),
                       new RequestManager.ResponseCallback() {
                           @Override
                           public void onResponse(ApiRequest request, JsonApiResponse response) {
                               PlainResult result = new PlainResult(response.getStatusCode(), response.getErrMsg());
                               postEvent(result);
                           }
                       });

    }

    /**
     * Each of lon, lat and coordType is sent only when non-null, so a caller without a location
     * can pass nulls and still get suggestions. guessNeeded is always sent, as true or false.
     */
    public void loadOrganizationSuggestions(final Double lon, final Double lat, final String coordType, final boolean guessNeeded) {
        Map<String, Object> params = new HashMap<>();
        if (lon != null) {
            params.put("lon", lon);
        }
        if (lat != null) {
            params.put("lat", lat);
        }
        if (coordType != null) {
            // The parameter name is the lowercase coordtype, unlike the Java argument coordType.
            params.put("coordtype", coordType);
        }
        params.put("guessNeeded", guessNeeded);

        String key = "getSuggestions";
        ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.GET, "organization/suggestions", key,
                                        params);
        sendRequest(req, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                CircleListResult result = new CircleListResult(response.getStatusCode(), response.getErrMsg());

                if (response.isSuccess()) {
                    try {
                        OrganizationSuggestionsResp resp = jsonMapper.fromJson(response.getJsonData().toString(),
                                                                               OrganizationSuggestionsResp.class);
                        result.setCircles(Circle.parseCircles(resp.getSuggestions()));

                        // The guessed circle is parsed separately from the suggestion list and
                        // stored through setCircle.
                        Circle guess = Circle.parseCircle(resp.getGuess());
                        result.setCircle(guess);
                        // The school count is stored through setEnd and the company count through
                        // setStart. Subscribers read the counts from those two fields.
                        result.setEnd(resp.getSchoolCount());
                        result.setStart(resp.getCompanyCount());
                    } catch (ApiErrors.ApiServerException e) {
                        LOG.error("handle get suggestions response error", e);
                    }
                }
                postEvent(result);
            }
        });
    }

    /**
     * Sends no parameters. The reply holds a list of industry names and a parallel list of circle
     * lists, and both are copied into a CircleGroupsResult.
     */
    public void loadFollowCircles() {
        String key = "loadFollowCircles";
        ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.GET, "circle/subscription/recommendation", key,
                                        Collections.<String, Object>emptyMap());
        sendRequest(req, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                CircleGroupsResult result = new CircleGroupsResult(response.getStatusCode(), response.getErrMsg());

                if (response.isSuccess()) {
                    try {
                        FollowCirclesResp resp = jsonMapper.fromJson(response.getJsonData().toString(), FollowCirclesResp.class);
                        result.setIndustryNames(resp.getIndustryNames());

                        // One parsed group for each server group, in server order. For example,
                        // groups of 3 and 2 circles give circleGroups of size 2 with 3 and 2
                        // entries.
                        List<List<Circle>> circleGroups = new ArrayList<>();
                        for (List<MobileCircle> list : resp.getCircles()) {
                            circleGroups.add(Circle.parseCircles(list));
                        }
                        result.setCircleGroups(circleGroups);

                    } catch (Exception e) {
                        LOG.error("handle follow circles error!", e);
                    }
                }

                postEvent(result);
            }
        });
    }

    /**
     * JOINABLE uses the joinable endpoint. Every other RecommendType, null included, uses the v2
     * subscription endpoint. Both share the key loadRecommendCircles.
     */
    public void loadRecommendCircles(final RecommendType type) {
        String url;
        if (type == RecommendType.JOINABLE) {
            url = "circle/joinable/recommendation";
        } else {
            url = "circle/subscription/recommendation/v2";
        }

        String key = "loadRecommendCircles";
        ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.GET, url, key,
                                        Collections.<String, Object>emptyMap());
        sendRequest(req, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(ApiRequest request, JsonApiResponse response) {
                RecommendationResult result = new RecommendationResult(response.getStatusCode(), response.getErrMsg());

                if (response.isSuccess()) {
                    try {
                        RecommendCirclesResp resp = jsonMapper.fromJson(response.getJsonData().toString(),
                                                                        RecommendCirclesResp.class);
                        // The type is set only inside a successful parse, so a failed or
                        // unparseable reply posts a result whose type is unset.
                        result.setType(type);
                        result.setTags(resp.getIndustryNames());

                        List<List<RecommendedCircle>> groups = new ArrayList<>();
                        // Each inner list is parsed on its own by RecommendedCircle.parse, so the
                        // groups keep the server's grouping and order.
                        for (List<MobileRecommendedCircle> list : resp.getCircles()) {
                            groups.add(RecommendedCircle.parse(list));
                        }

                        result.setRecommendedGroups(groups);
                    } catch (Exception e) {
                        LOG.error("handle recommend circles error!", e);
                    }
                }
                postEvent(result);
            }
        });
    }

    /**
     * Posts a ContentResult whose content is the circleId, so subscribers can match the reply to
     * the circle even though the reply body is not read. It is posted whatever the status.
     */
    public void subscribeCircle(BaseMimiActivity activity, final String circleId) {
        Map<String, Object> params = new HashMap<>();
        params.put("circleId", circleId);

        sendWithDialog(activity, new ApiRequest(ApiRequest.HttpMethod.POST, "circle/subscribe",
                                                "subscribeCircle", params),
                       new RequestManager.ResponseCallback() {
                           @Override
                           public void onResponse(ApiRequest request, JsonApiResponse response) {
                               ContentResult result = new ContentResult(response.getStatusCode(), response.getErrMsg());
                               result.setContent(circleId);
                               postEvent(result);
                           }
                       });
    }

    /**
     * Mirrors subscribeCircle, but it posts a TitleResult and uses a different key spelling,
     * unSubscribeCircle. The result is posted whatever the status.
     */
    public void unsubscribeCircle(BaseMimiActivity activity, final String circleId) {
        Map<String, Object> params = new HashMap<>();
        params.put("circleId", circleId);

        sendWithDialog(activity, new ApiRequest(ApiRequest.HttpMethod.POST, "circle/unsubscribe",
                                                "unSubscribeCircle", params),
                       new RequestManager.ResponseCallback() {
                           @Override
                           public void onResponse(ApiRequest request, JsonApiResponse response) {
                               TitleResult result = new TitleResult(response.getStatusCode(), response.getErrMsg());
                               // The circle id travels in the result so subscribers can tell
                               // which circle was unsubscribed.
                               result.setCircleId(circleId);
                               postEvent(result);
                           }
                       });
    }

    /**
     * Uses the same key string as loadFollowCircles, which is what lets cancelRequests find that
     * request.
     */
    public void cancelFollowCircles() {
        String key = "loadFollowCircles";
        cancelRequests(key);
    }

    /**
     * Cancels both searchOrganizations and the category branch of searchCircles, since both use
     * the key searchOrg.
     */
    public void cancelOrganizationSearch() {
        cancelRequests("searchOrg");
    }

    /**
     * Cancels only the uncategorised branch of searchCircles.
     */
    public void cancelCircleSearch() {
        cancelRequests("searchCircle");
    }

    /**
     * Cancels pending loadCategoryCircles requests by their key.
     */
    public void cancelCategoryCircles() {
        cancelRequests("loadCategoryCircles");
    }

    /**
     * Passes the same key as cancelCategoryCircles, so the two methods have the same effect.
     */
    public void cancelCategoryCircleLoad() {
        cancelRequests("loadCategoryCircles");
    }
}
