/*
 * Makes the network calls behind group lists and organizations: setting the user's organization,
 * creating or searching organizations, assigning groups to the organization circle, and fetching
 * the joinable and own group lists. Each public method builds a parameter map and sends one
 * request under a command string; the reply comes back to onResponse, which picks a handler by
 * that string. Handlers wrap status, message and any parsed fields in a GroupListResult with an
 * event tag and pass it to observers. The joinable-group reply is also cached in
 * allGroupListResult. It also saves a "tm" value that the next getAllGroup sends back and
 * refreshes the group counts kept by the FeedManager.
 */
package com.qualeto.android.controller.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.domain.GroupListResult;
import com.qualeto.android.model.domain.HttpJsonResponse;
import com.qualeto.android.model.domain.HttpRequest;
import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.android.model.domain.Square;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 群列表Manager，处理用户对群列表的操作
 * 
 */
public class GroupListManager extends BaseManager {

    private static final Logger logger = LoggerFactory.getLogger(GroupListManager.class);

    /**
     * Last joinable-group result, or null before the first reply; only the joinable-group handler
     * sets it, even when that reply's status is not 0.
     */
    public GroupListResult getAllGroupListResult() {
        return allGroupListResult;
    }

    private void setAllGroupListResult(GroupListResult allGroupListResult) {
        this.allGroupListResult = allGroupListResult;
    }

    private GroupListResult allGroupListResult;

    // 定义Command名字
    // 设置个人圈圈归属信息
    private static final String CMD_SET_ORG = "user/profile";
    // 创建组织
    private static final String CMD_CREATE_ORG = "organization/apply";
    // 查询组织
    private static final String CMD_SEARCH_ORG = "organization/search";
    // 批量设置圈子圈圈归属信息
    private static final String CMD_SET_GROUP_ORG = "chat/group";
    // 可加入的群
    private static final String CMD_GET_JOINABLE_GROUP = "chat/group/joinable";
    // 我的群
    private final static String CMD_GET_MINE_GROUP = "chat/group/my";

    /**
     * Created once per instance and reused by every handler to parse typed fields.
     */
    private final TypeReference<List<MobileGroupChat>> typeRefGroupChat;
    private final TypeReference<List<MobileOrganization>> typeRefOrganizations;
    private final TypeReference<MobileOrganization> typeRefOrganization;
    private final TypeReference<MobileUserProfile> typeRefUserProfile;
    private final TypeReference<Long> typeRefLong;
    private final TypeReference<List<Square>> typeRefSquares;

    /**
     * Registers this instance for all six commands, which is what routes their replies to
     * onResponse.
     */
    public GroupListManager() {
        // 注册网络回复回调
        httpProcessor.registerCallback(CMD_SET_ORG, this);
        httpProcessor.registerCallback(CMD_CREATE_ORG, this);
        httpProcessor.registerCallback(CMD_SEARCH_ORG, this);
        httpProcessor.registerCallback(CMD_SET_GROUP_ORG, this);
        httpProcessor.registerCallback(CMD_GET_JOINABLE_GROUP, this);
        httpProcessor.registerCallback(CMD_GET_MINE_GROUP, this);

        typeRefGroupChat = new TypeReference<List<MobileGroupChat>>() {
        };

        typeRefOrganizations = new TypeReference<List<MobileOrganization>>() {
        };

        typeRefOrganization = new TypeReference<MobileOrganization>() {
        };

        typeRefUserProfile = new TypeReference<MobileUserProfile>() {
        };

        typeRefLong = new TypeReference<Long>() {
        };

        typeRefSquares = new TypeReference<List<Square>>() {
        };

    }

    /**
     * 收到Http回复后的分发
     * 
     * @param req
     * @param response
     */
    @Override
    public void onResponse(HttpRequest req, HttpJsonResponse response) {
        // A reply whose command matches none of these is ignored.
        if (CMD_SET_ORG.equals(req.getCmd())) {
            handleSetOrgResponse(req, response);
        } else if (CMD_CREATE_ORG.equals(req.getCmd())) {
            handleCreateOrgResponse(req, response);
        } else if (CMD_SEARCH_ORG.equals(req.getCmd())) {
            handleSearchOrgResponse(req, response);
        } else if (CMD_SET_GROUP_ORG.equals(req.getCmd())) {
            handleSetGroupOrgResponse(req, response);
        } else if (CMD_GET_JOINABLE_GROUP.equals(req.getCmd())) {
            handleGetJoinableGroupResponse(req, response);
        } else if (CMD_GET_MINE_GROUP.equals(req.getCmd())) {
            handleGetMineGroupResponse(req, response);
        }
    }

    /**
     * Each field is parsed in its own try, so a missing or malformed field is only logged while
     * the others still reach the result; this happens whatever the status code.
     */
    private void handleGetJoinableGroupResponse(HttpRequest req, HttpJsonResponse response) {
        JsonNode data = response.getData();
        GroupListResult uiResult = new GroupListResult(response.getStatusCode(), response.getErrMsg(),
                GroupListResult.GroupListEvent.GET_JOINABLE_GROUP);
        try {
            List<MobileGroupChat> created = jacksonMapper.fromJson(data, typeRefGroupChat, "created");
            uiResult.setCreated(created);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        try {
            // Parsed as a primitive boolean; if parsing fails the flag is not set on the result.
            boolean canModifyOrg = jacksonMapper.fromJson(data, boolean.class, "canModifyOrganization");
            uiResult.setCanModifyOrganization(canModifyOrg);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        try {
            List<MobileGroupChat> joined = jacksonMapper.fromJson(data, typeRefGroupChat, "joined");
            uiResult.setJoined(joined);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        try {
            List<MobileGroupChat> organizational = jacksonMapper.fromJson(data, typeRefGroupChat, "organizational");
            uiResult.setOrganizational(organizational);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        try {
            MobileOrganization organization = jacksonMapper.fromJson(data, typeRefOrganization, "organization");
            uiResult.setOrganization(organization);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        try {
            // tm is not shown to the UI; it is saved to preferences and sent back as the tm
            // parameter by getAllGroup.
            Long tm = jacksonMapper.fromJson(data, typeRefLong, "tm");
            prefHelper.savePrivate(tm, "tm");
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        try {
            List<Square> squares = jacksonMapper.fromJson(data, typeRefSquares, "square");
            uiResult.setSquares(squares);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        // Cache first, then notify, then update counts, so observers calling getAllGroupListResult
        // during the notification already see this reply.
        setAllGroupListResult(uiResult);
        notifyUI(uiResult);
        updateGroupChatCount(uiResult);
    }

    /**
     * Same per-field parsing as the joinable list, but only owned and joined; nothing is cached or
     * counted.
     */
    private void handleGetMineGroupResponse(HttpRequest req, HttpJsonResponse response) {
        JsonNode data = response.getData();
        GroupListResult uiResult = new GroupListResult(response.getStatusCode(), response.getErrMsg(),
                GroupListResult.GroupListEvent.GET_MINE_GROUP);
        try {
            List<MobileGroupChat> owned = jacksonMapper.fromJson(data, typeRefGroupChat, "owned");
            uiResult.setOwned(owned);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        try {
            List<MobileGroupChat> joined = jacksonMapper.fromJson(data, typeRefGroupChat, "joined");
            uiResult.setJoined(joined);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        notifyUI(uiResult);
    }

    /**
     * No body is parsed; only status and message reach the UI.
     */
    private void handleSetGroupOrgResponse(HttpRequest req, HttpJsonResponse response) {
        GroupListResult uiResult = new GroupListResult(response.getStatusCode(), response.getErrMsg(),
                GroupListResult.GroupListEvent.SET_GROUP_CIRCLE);
        notifyUI(uiResult);
    }

    /**
     * To handle search org response
     * 
     * @param req
     * @param response
     */
    private void handleSearchOrgResponse(HttpRequest req, HttpJsonResponse response) {
        // The organizations list stays unset if parsing fails, while status and message are still
        // sent.
        JsonNode data = response.getData();
        GroupListResult uiResult = new GroupListResult(response.getStatusCode(), response.getErrMsg(),
                GroupListResult.GroupListEvent.SEARCH);
        try {
            List<MobileOrganization> organizations = jacksonMapper.fromJson(data, typeRefOrganizations, "organizations");
            uiResult.setOrganizations(organizations);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        notifyUI(uiResult);
    }

    /**
     * To handle create org response
     * 
     * @param req
     * @param response
     */
    private void handleCreateOrgResponse(HttpRequest req, HttpJsonResponse response) {
        // As with the group-circle reply, only status and message are passed on.
        GroupListResult uiResult = new GroupListResult(response.getStatusCode(), response.getErrMsg(),
                GroupListResult.GroupListEvent.CREATE);
        notifyUI(uiResult);
    }

    /**
     * To handle set org response
     * 
     * @param req
     * @param response
     */
    private void handleSetOrgResponse(HttpRequest req, HttpJsonResponse response) {
        // The updated profile comes back under "profile"; observers get the result even if it
        // cannot be parsed.
        JsonNode data = response.getData();
        GroupListResult uiResult = new GroupListResult(response.getStatusCode(), response.getErrMsg(),
                GroupListResult.GroupListEvent.SET_MYORG);
        try {
            MobileUserProfile userProfile = jacksonMapper.fromJson(data, typeRefUserProfile, "profile");
            uiResult.setUserProfile(userProfile);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        notifyUI(uiResult);
    }

    /**
     * To cancel search org
     */
    public void cancelSearchOrg() {
        // Cancels by command string, the same string searchOrg sends under.
        httpProcessor.cancelRequest(CMD_SEARCH_ORG);
    }

    /**
     * To set organization to circle My
     * 
     * @param orgId
     *            Organization id
     */
    public void setOrg(final String orgId) {
        // The extra info is null here; none of this class's handlers reads it.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("organizationId", orgId);

        httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.POST, CMD_SET_ORG, CMD_SET_ORG, params, null));

    }

    /**
     * To create organization
     * 
     * @param name
     *            Organization name
     * @param orgType
     *            Organization type
     */
    public void createOrg(final String name, final OrganizationType orgType) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        // orgType must be non-null, since its name() is sent as the type.
        params.put("type", orgType.name());

        httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.POST, CMD_CREATE_ORG, CMD_CREATE_ORG, params, null));

    }

    /**
     * To search organization
     * 
     */
    public void searchOrg(String keyword, OrganizationType orgType) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("keyword", keyword);
        // NONE means no type filter, so the type parameter is left out.
        if (orgType != OrganizationType.NONE) {
            params.put("type", orgType.name());
        }

        httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.POST, CMD_SEARCH_ORG, CMD_SEARCH_ORG, params, null));

    }

    /**
     * To get all group.
     * 
     */
    public void getAllGroup() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Sends the tm saved from the last joinable-group reply, or 0 when none has been saved
        // yet.
        params.put("tm", prefHelper.getPrivate(Long.class, "tm", 0L));

        httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.GET, CMD_GET_JOINABLE_GROUP, CMD_GET_JOINABLE_GROUP, params,
                null));
    }

    /**
     * To get mine group.
     * 
     */
    public void getMineGroup() {
        // No parameters; the map is sent empty.
        Map<String, Object> params = new HashMap<String, Object>();
        httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.GET, CMD_GET_MINE_GROUP, CMD_GET_MINE_GROUP, params, null));
    }

    /**
     * To set organization to circles.
     * 
     * @param cids
     *            groups which going to set to circle.
     * @param setOrganization
     *            whether to set the organization
     */
    public void setGroupToCircle(Set<String> cids, boolean setOrganization) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (cids != null) {
            // The ids are sent as one comma-joined string under the key "cid[]"; e.g. {a, b}
            // becomes "a,b" in the set's iteration order. A null set leaves the key out, as the
            // overload below does.
            params.put("cid[]", StringUtils.join(cids, ","));
        }
        params.put("setOrganization", setOrganization);

        httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.POST, CMD_SET_GROUP_ORG, CMD_SET_GROUP_ORG, params, null));
    }

    /**
     * To set organization to circles.
     * 
     * @param setOrganization
     *            whether to set the organization
     */
    public void setGroupToCircle(boolean setOrganization) {
        // Sends only the setOrganization flag, with no group ids.
        setGroupToCircle(null, setOrganization);
    }

    /**
     * Copies group counts into the FeedManager after a successful joinable-group reply.
     */
    private void updateGroupChatCount(final GroupListResult result) {
        // Failed replies and null results leave the stored counts alone.
        if (result == null || result.getStatusCode() != 0) {
            return;
        }
        FeedManager feedManager = ManagerCenter.getInstance().getFeedManager();
        // Each feed type is refreshed only while its stored count is under 50; once it reaches 50
        // it is no longer updated here. E.g. a stored circle count of 12 with 3 joined and 2
        // created groups saves 5, and the today-message total is summed over the same two lists.
        long circleCount = feedManager.getGroupChatCount(FeedType.CIRCLE);
        // 圈圈最多记录到50
        if (circleCount < 50) {
            feedManager.saveGroupChatCount(FeedType.CIRCLE,
                    getGroupChatCount(result.getJoined()) + getGroupChatCount(result.getCreated()));
            feedManager.saveGroupChatTodayMsgCount(FeedType.CIRCLE,
                    getGroupChatTodayMsg(result.getJoined()) + getGroupChatTodayMsg(result.getCreated()));
        }
        // Organization counts come from the organizational list alone, under the same under-50
        // rule.
        long orgCount = feedManager.getGroupChatCount(FeedType.ORGANIZATION);
        if (orgCount < 50) {
            feedManager.saveGroupChatCount(FeedType.ORGANIZATION, getGroupChatCount(result.getOrganizational()));
            feedManager.saveGroupChatTodayMsgCount(FeedType.ORGANIZATION, getGroupChatTodayMsg(result
                    .getOrganizational()));
        }
    }

    /**
     * A null list counts as 0.
     */
    private long getGroupChatCount(List<MobileGroupChat> groupLists) {
        return groupLists == null ? 0 : groupLists.size();
    }

    /**
     * Sums each group's today message count across the list; returns 0 when Utils.isEmpty reports
     * the list empty.
     */
    private long getGroupChatTodayMsg(List<MobileGroupChat> groupLists) {
        long result = 0;
        if (Utils.isEmpty(groupLists)) {
            return result;
        }
        for (MobileGroupChat groupchat : groupLists) {
            result += groupchat.getTodayMsgCount();
        }
        return result;
    }
}
