/*
 * Sends join, quit and load requests for a group chat and turns each reply into a GroupChatResult
 * pushed to observers. The constructor registers this object for the three command strings, the
 * HTTP layer calls onResponse, and the command of the original request picks the handler. The chat
 * id travels as the request's extra info, so every result carries the cid it belongs to.
 * Separately, whether the user posts in a group as its owner is remembered as a list of group ids
 * kept in private preferences.
 */
package com.qualeto.android.controller.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.model.domain.GroupChatResult;
import com.qualeto.android.model.domain.HttpJsonResponse;
import com.qualeto.android.model.domain.HttpRequest;
import com.qualeto.android.util.Constants;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChatImpact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群聊Manager，处理用户对群聊的操作
 * 
 */
public class GroupChatManager extends BaseManager {
	// 定义Command名字
	private static final String CMD_JOIN_GROUP = "chat/group/join";
	private static final String CMD_QUIT_GROUP = "chat/group/quit";
	private static final String CMD_LOAD_CHAT = "chat";

	/**
	 * Built once, so each load reply can be turned into typed objects through jacksonMapper.
	 */
	private final TypeReference<MobileGroupChat> typeRefGroupChat;
	private final TypeReference<MobileGroupChatImpact> typeRefGroupChatImpact;

	/**
	 * Each instance registers itself for its three commands, which is how onResponse receives
	 * their replies.
	 */
	public GroupChatManager() {
		// 注册网络回复回调
		httpProcessor.registerCallback(CMD_JOIN_GROUP, this);
		httpProcessor.registerCallback(CMD_QUIT_GROUP, this);
		httpProcessor.registerCallback(CMD_LOAD_CHAT, this);

		typeRefGroupChat = new TypeReference<MobileGroupChat>() {
		};

		typeRefGroupChatImpact = new TypeReference<MobileGroupChatImpact>() {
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
		// Replies for commands not listed here are ignored.
		if (CMD_JOIN_GROUP.equals(req.getCmd())) {
			handleJoinGroupChatResponse(req, response);
		} else if (CMD_QUIT_GROUP.equals(req.getCmd())) {
			handleQuitGroupChatResponse(req, response);
		} else if (CMD_LOAD_CHAT.equals(req.getCmd())) {
			handleLoadGroupChatResponse(req, response);
		}
	}

	/**
	 * 加群
	 * 
	 * @param password
	 *            群密码，password为null时略过带入校验
	 */
	public void joinGroupChat(String cid, String password, String reason) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cid", cid);
		// Optional fields are left out entirely rather than sent as null.
		if (password != null) {
			params.put("password", password);
		}
		if (reason != null) {
			params.put("reason", reason);
		}

		// The cid travels as the request's extra info and is read back by the response handlers.
		// cancelJoinGroupChat cancels by the same command string.
		httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.POST,
				CMD_JOIN_GROUP, CMD_JOIN_GROUP, params, cid));
	}

	public void cancelJoinGroupChat() {
		httpProcessor.cancelRequest(CMD_JOIN_GROUP);
	}

	/**
	 * 退群
	 * 
	 */
	public void quitGroupChat(String cid) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cid", cid);

		// Same shape as the join request: the cid is both a parameter and the extra info the quit
		// handler reads.
		httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.POST,
				CMD_QUIT_GROUP, CMD_QUIT_GROUP, params, cid));
	}

	public void cancelQuitGroupChat() {
		httpProcessor.cancelRequest(CMD_QUIT_GROUP);
	}
	

	/**
	 * 单单的获取聊天数据，不带登陆公共数据
	 * 
	 * @param cid
	 */
	public void loadGroupChat(String cid) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cid", cid);

		// 开始加载群聊
		notifyUI(new GroupChatResult(-1, "", cid, GroupChatResult.GroupChatEvent.LOAD));

		// Observers have already received a LOAD result with code -1 and no chat, marking the
		// start of loading, before this request goes out.
		httpProcessor
				.sendRequest(new HttpRequest(HttpRequest.Method.GET, CMD_LOAD_CHAT,
						CMD_LOAD_CHAT, params, cid));
	}

	/**
	 * Defaults to owner: true unless the id is in the stored list of groups where the user chose
	 * to post as a normal user, and also true if that list is null.
	 */
	public boolean isPostMessageAsGroupOwner(String groupChatId) {
		List<String> asNormalUserGroupIds = prefHelper.getPrivate(
				Constants.TypeRef.LIST_STRING, "as_normal_user_group_ids",
				new ArrayList<String>());
		return asNormalUserGroupIds == null
				|| !asNormalUserGroupIds.contains(groupChatId);
	}

	public void cachePostMessageAsGroupOwner(String groupChatId,
			boolean asGroupOwner) {
		List<String> asNormalUserGroupIds = prefHelper.getPrivate(
				Constants.TypeRef.LIST_STRING, "as_normal_user_group_ids",
				new ArrayList<String>());

		// As owner, every copy of the id is removed from the normal-user list; otherwise the id is
		// appended. E.g. list [a], id b, asGroupOwner false gives [a, b]; asGroupOwner true on [a]
		// with id b changes nothing.
		boolean modified = asGroupOwner ? asNormalUserGroupIds
				.removeAll(Collections.singleton(groupChatId)) : asNormalUserGroupIds.add(groupChatId);

		// Preferences are rewritten only when the list changed.
		if (modified) {
			prefHelper.savePrivate(asNormalUserGroupIds,
					"as_normal_user_group_ids");
		}
	}

	/*---------------- 以下是三个接口的回复 --------------------*/

	private void handleJoinGroupChatResponse(HttpRequest req,
			HttpJsonResponse response) {
		// The extra info is the cid passed in by joinGroupChat, so the cast holds for these
		// requests.
		String cid = (String) req.getExtendInfos();
		notifyUI(new GroupChatResult(response.getStatusCode(), response
				.getErrMsg(), cid, GroupChatResult.GroupChatEvent.JOIN));
	}

	private void handleQuitGroupChatResponse(HttpRequest req,
			HttpJsonResponse response) {
		String cid = (String) req.getExtendInfos();
		notifyUI(new GroupChatResult(response.getStatusCode(), response
				.getErrMsg(), cid, GroupChatResult.GroupChatEvent.QUIT));
	}

	private void handleLoadGroupChatResponse(HttpRequest req,
			HttpJsonResponse response) {
		String cid = (String) req.getExtendInfos();
		try {
			// Only status 0 is parsed; other codes are passed on with the server message and no
			// chat.
			if (response.getStatusCode() == 0) {
				JsonNode data = response.getData();
				// 将返回的JSON转成MobileGroupChat
				MobileGroupChat groupChat = jacksonMapper.fromJson(
						data, typeRefGroupChat, CMD_LOAD_CHAT);
				GroupChatResult uiResult = new GroupChatResult(
						response.getStatusCode(), response.getErrMsg(),
						groupChat, cid, GroupChatResult.GroupChatEvent.LOAD);
				// impactInfo is optional; without it the result carries no impact.
				if (data.has("impactInfo")) {
					// 如果有影响信息，取出
					MobileGroupChatImpact impact = jacksonMapper.fromJson(
							data, typeRefGroupChatImpact, "impactInfo");
					uiResult.setImpact(impact);
				}
				notifyUI(uiResult);
			} else {
				GroupChatResult uiResult = new GroupChatResult(
						response.getStatusCode(), response.getErrMsg(), null,
						cid, GroupChatResult.GroupChatEvent.LOAD);
				notifyUI(uiResult);
			}
		} catch (Exception e) {
			// Any parse or data error becomes a LOAD result with code -1004 and no message, so
			// observers still get an answer for this cid.
			notifyUI(new GroupChatResult(-1004, null, null,
					cid, GroupChatResult.GroupChatEvent.LOAD));
		}
	}

}
