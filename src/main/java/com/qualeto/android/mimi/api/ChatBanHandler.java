/*
 * Sends chat moderation requests (ban detail, ban cancel, group kick and the banned-member list)
 * through the inherited network object and routes each response back by URL to a matching handler.
 * Each public method puts its single id into the query params and sends the caller's BanCallback
 * with the request. The handler reads that callback back from the request body and reports success
 * as status code 0, along with the raw code and message. The detail and list handlers also parse
 * the payload and store the result in the models' report cache or banned-member cache, keyed by
 * the id from the original request params.
 */
package com.qualeto.android.mimi.api;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.ChatBannedMember;
import com.qualeto.android.mimi.models.entities.chat.ChatMessageReport;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.domain.BanDetailResp;
import com.qualeto.android.mimi.network.domain.BannedMembersResp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatBanHandler extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatBanHandler.class);

    /**
     * Registers this instance for all four URLs. A new endpoint needs both a register call here
     * and a branch in onResponse.
     */
    public ChatBanHandler() {
        network.register("chat/member/ban/detail", this);
        network.register("chat/member/ban/cancel", this);
        network.register("chat/group/kick", this);
        network.register("chat/member/bans", this);
    }

    @Override
    public void onResponse(ApiRequest req, JsonApiResponse resp) {
        // Dispatch compares the request URL exactly, and a URL that matches no branch is ignored
        // without any callback.
        if ("chat/member/ban/detail".equals(req.getUrl())) {
            handleBanDetail(req, resp);
        } else if ("chat/member/ban/cancel".equals(req.getUrl())) {
            handleCancelBan(req, resp);
        } else if ("chat/group/kick".equals(req.getUrl())) {
            handleKick(req, resp);
        } else if ("chat/member/bans".equals(req.getUrl())) {
            handleBans(req, resp);
        }
    }

    /**
     * The callback is the request's fifth argument and comes back through getBody, so it may be
     * null; every handler checks for that before calling it.
     */
    public void loadBanDetail(String bid, BanCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("bid", bid);
        network.send(
                new ApiRequest(
                        ApiRequest.HttpMethod.GET,
                        "chat/member/ban/detail",
                        "chat/member/ban/detail",
                        params,
                        callback)
        );
    }

    /**
     * POST that cancels the ban identified by bid; the outcome arrives at onCancel.
     */
    public void cancelBan(String bid, BanCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("bid", bid);
        network.send(new ApiRequest(
                ApiRequest.HttpMethod.POST,
                "chat/member/ban/cancel",
                "chat/member/ban/cancel",
                params,
                callback
        ));
    }

    /**
     * POST whose only parameter is suid; the outcome arrives at onKick.
     */
    public void kickMember(String suid, BanCallback callback) {
        Map<String, Object> p = new HashMap<>();
        p.put("suid", suid);

        network.send(new ApiRequest(
                ApiRequest.HttpMethod.POST,
                "chat/group/kick",
                "chat/group/kick",
                p,
                callback
        ));
    }

    /**
     * GET for the bans under cid; handleBans reads the same cid back from the params and uses it
     * as the cache key.
     */
    public void loadBans(String cid, BanCallback callback) {
        Map<String, Object> p = new HashMap<>();
        p.put("cid", cid);

        network.send(new ApiRequest(
                ApiRequest.HttpMethod.GET,
                "chat/member/bans",
                "chat/member/bans",
                p,
                callback
        ));
    }

    private void handleBanDetail(ApiRequest req, JsonApiResponse resp) {
        BanCallback callback = (BanCallback) req.getBody();
        boolean success = resp.getStatusCode() == 0;
        if (success) {

            try {
                BanDetailResp banDetailResp =
                        AppModels.getInstance().getJsonMapper().parse(resp.getJsonData().toString(), BanDetailResp.class);
                // The bid comes from the request params, not the response, so the cached reports
                // are stored under the id the caller asked for.
                String bid = (String) req.getParams().get("bid");
                models.getReportCache().setReports(
                        bid,
                        ChatMessageReport.parseChatMessageReports(
                                bid,
                                banDetailResp.getReports()
                        )
                );
            } catch (Exception e) {
                // A parse or cache failure is only logged. The callback below still gets
                // success=true, because success depends only on the status code.
                LOGGER.error("parse data err", e);
            }
        }

        if (callback != null) {
            callback.onDetail(success, resp.getStatusCode(), resp.getErrMsg());
        }
    }

    private void handleCancelBan(ApiRequest req, JsonApiResponse resp) {
        BanCallback callback = (BanCallback) req.getBody();

        if (callback != null) {
            callback.onCancel(resp.getStatusCode() == 0, resp.getStatusCode(), resp.getErrMsg());
        }
    }

    private void handleKick(ApiRequest req, JsonApiResponse resp) {
        BanCallback callback = (BanCallback) req.getBody();

        boolean success = resp.getStatusCode() == 0;
        if (callback != null) {
            callback.onKick(success, resp.getStatusCode(), resp.getErrMsg());
        }
    }

    private void handleBans(ApiRequest req, JsonApiResponse resp) {
        BanCallback callback = (BanCallback) req.getBody();

        boolean success = resp.getStatusCode() == 0;
        String cid = (String) req.getParams().get("cid");

        List<ChatBannedMember> bannedMembers = new ArrayList<>();
        if (success) {
            try {
                BannedMembersResp bannedMembersResp = AppModels.getInstance().getJsonMapper().parse(resp.getJsonData().toString(), BannedMembersResp.class);
                bannedMembers = ChatBannedMember.parseBannedChatMember(cid, bannedMembersResp.getBannedMembers());
                // The parsed list replaces the cache entry for cid. When the status is non-zero,
                // the cache is not touched.
                models.getBannedMemberCache().setMembers(cid, bannedMembers);
            } catch (Exception e) {
                LOGGER.error("parse data err", e);
            }
        }

        if (callback != null) {
            callback.onBans(resp.getStatusCode() == 0, resp.getStatusCode(), resp.getErrMsg());
        }
    }

    /**
     * All four hooks are empty, so a caller overrides only the one that matches the method it
     * called. They are protected, so overrides come from subclasses.
     */
    public static class BanCallback {
        protected void onDetail(boolean success, int errCode, String error) {
        }

        protected void onCancel(boolean success, int errCode, String error) {
        }

        protected void onKick(boolean success, int errCode, String error) {
        }

        protected void onBans(boolean success, int errCode, String error) {
        }
    }
}
