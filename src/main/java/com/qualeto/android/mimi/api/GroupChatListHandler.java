/*
 * Fetches lists of group chats, namely the joinable chats of a given type and the user's own
 * chats, and forwards set-circle answers. The public loaders send requests, and for joinable chats
 * they put the chosen GroupChatType into a body map. onResponse routes each answer by URL. The
 * handlers parse the JSON into GroupChat lists through AppUtils, save them to the chat base cache
 * and notify listeners. For friend chats, the server's "tm" value is stored in per-user settings
 * and sent back with the next friend request.
 */
package com.qualeto.android.mimi.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.models.entities.ObserverResult;
import com.qualeto.android.model.domain.SectionMap;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChatListResult;
import com.qualeto.android.mimi.models.entities.chat.GroupChatType;
import com.qualeto.android.mimi.models.entities.chat.GroupResult;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.domain.FriendGroupChatListResp;
import com.qualeto.android.mimi.network.domain.MineGroupListResp;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupChatListHandler extends BaseController {
	private static final Logger LOG = LoggerFactory
			.getLogger(GroupChatListHandler.class);

	/**
	 * Shared type used to parse a named JSON field into a list of MobileGroupChat before
	 * conversion.
	 */
	private final TypeReference<List<MobileGroupChat>> listType = new TypeReference<List<MobileGroupChat>>() {
	};

	public GroupChatListHandler() {
		network.register("organization/suggestions", this);
		// Answers for "chat/group" are set-circle results and are handled by
		// handleSetCircleResponse.
		network.register("chat/group", this);
		network.register("chat/group/joinable", this);
		network.register("chat/group/my", this);
	}

	@Override
	public void onResponse(ApiRequest request, JsonApiResponse response) {
		// Only these three URLs are handled; any other registered URL gets no action here.
		if ("chat/group".equals(request.getUrl())) {
			handleSetCircleResponse(request, response);
		} else if ("chat/group/joinable".equals(request.getUrl())) {
			handleJoinableResponse(request, response);
		} else if ("chat/group/my".equals(request.getUrl())) {
			handleMyGroupResponse(request, response);
		}
	}

	/**
	 * Reads only the "created" list from the parsed response and saves the returned tm for the
	 * next friend request. If parsing fails, resultList stays null and listeners still get the
	 * response's own status.
	 */
	private void handleFriendListResponse(ApiRequest request,
			JsonApiResponse response) {
		JsonNode jsonData = response.getJsonData();

		List<GroupChat> resultList = null;
		try {
			FriendGroupChatListResp resp = jsonMapper.parse(jsonData.toString(), FriendGroupChatListResp.class);
			
			resultList = AppUtils.toGroupChats(resp.getCreated());
			
			settingsStore.saveUserValue(resp.getTm(), "tm");
			models.getChatBaseCache().saveBases(resultList);
		} catch (Exception e) {
			LOG.error("handle friend group chat list response error", e);
		}

		notifyChanged(new GroupChatListResult(response.getStatusCode(),
				response.getErrMsg(), resultList, GroupChatType.FRIEND));
	}

	/**
	 * field names the JSON member that holds the list, such as "circle" or "organizational". On a
	 * parse failure the list is null but the status is still the response's.
	 */
	private void handleGroupListResponse(GroupChatType type, String field,
			ApiRequest request, JsonApiResponse response) {
		JsonNode jsonData = response.getJsonData();

		List<GroupChat> list = null;
		try {
			list = AppUtils.toGroupChats(jsonMapper.parse(jsonData, listType, field));
			models.getChatBaseCache().saveBases(list);
		} catch (Exception e) {
			LOG.error("handle group chat list response error", e);
		}

		notifyChanged(new GroupChatListResult(response.getStatusCode(), response.getErrMsg(), list, type));
	}

	private void handleJoinableResponse(ApiRequest request,
			JsonApiResponse response) {
		// The body is the map built in loadJoinableGroupChats, with the type stored under
		// "groupChatType".
		Map<String, Object> body = (Map<String, Object>)request.getBody();
		GroupChatType chatType = (GroupChatType) body.get("groupChatType");

		// A failed status sends a null list without parsing. Otherwise the type picks the parser:
		// FRIEND goes to the friend parser, ORGANIZATION reads "organizational", and any other
		// type, a circle, reads "circle".
		if (response.getStatusCode() != 0) {
			notifyChanged(new GroupChatListResult(response.getStatusCode(), response.getErrMsg(), null, chatType));
		} else if (chatType == GroupChatType.FRIEND) {
			handleFriendListResponse(request, response);
		} else if (chatType == GroupChatType.ORGANIZATION) {
			handleGroupListResponse(chatType, "organizational", request, response);
		} else {
			handleGroupListResponse(chatType, "circle", request, response);
		}
	}

	private void handleMyGroupResponse(ApiRequest request,
			JsonApiResponse response) {
		if (response.getStatusCode() != 0) {
			notifyChanged(new ObserverResult("loadOwnerGroupChat",
					new ApiResponse(response.getStatusCode(), response
							.getErrMsg())));
		} else {
			// A section is added only for a non-empty list, owned chats before joined ones. So a
			// user with no owned chats gets just the joined section.
			SectionMap<String, GroupChat> sectionMap = new SectionMap<String, GroupChat>();
			// If parsing fails, a -1004 result is sent, so it cannot be mistaken for an empty group
			// list.
			MineGroupListResp resp = new MineGroupListResp();
			try {
				resp = jsonMapper.parse(response.getJsonData().toString(), MineGroupListResp.class);
			} catch (Exception e) {
				LOG.error(e.toString(), e);
				notifyChanged(new ObserverResult("loadOwnerGroupChat",
						new ApiResponse(-1004, response.getErrMsg())));
				return;
			}
			
			List<GroupChat> owns = AppUtils.toGroupChats(resp.getOwned());
			List<GroupChat> joined = AppUtils.toGroupChats(resp.getJoined());
			
			if (!AppUtils.isCollectionEmpty(owns)) {
				sectionMap.add("发起的群聊", owns);
				
				models.getChatBaseCache().saveBases(owns);
			}
			if (!AppUtils.isCollectionEmpty(joined)) {
				sectionMap.add("加入的群聊", joined);
				
				models.getChatBaseCache().saveBases(joined);
			}
			

			// On success the SectionMap rides as the ApiResponse payload under the
			// "loadOwnerGroupChat" tag.
			notifyChanged(new ObserverResult("loadOwnerGroupChat",
					new ApiResponse(response.getStatusCode(), response
							.getErrMsg(), sectionMap)));
		}
	}

	private void handleSetCircleResponse(ApiRequest request,
			JsonApiResponse response) {
		// Only the status and message are forwarded; the response data is not read.
		notifyChanged(new GroupResult(response.getStatusCode(), response
				.getErrMsg(), GroupResult.GroupListEvent.SET_GROUP_CIRCLE));
	}

	public void loadJoinableGroupChats(GroupChatType chatType) {
		// Sends a pending result (status -1, null list) for this type before the request.
		notifyChanged(new GroupChatListResult(
				-1, "", null, chatType));
		Map<String, Object> params = new HashMap<String, Object>();
		// For example, FRIEND sends tm (0 if none is stored) and type, ORGANIZATION sends type
		// only, and any other type sends circleId set to its id.
		if (GroupChatType.FRIEND.equals(chatType)) {
			params.put("tm", settingsStore.getUserValue(Long.class, "tm", 0L));
		}
		if (!GroupChatType.FRIEND.equals(chatType)
				&& !GroupChatType.ORGANIZATION.equals(chatType))
			params.put("circleId", chatType.getId());
		else {
			params.put("type", chatType.getId());
		}
		// The type goes in the body rather than the params, so the response handler can choose its
		// parser.
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("groupChatType", chatType);
		network.send(new ApiRequest(ApiRequest.HttpMethod.GET,
				"chat/group/joinable", "chat/group/joinable", params, body));
	}

	public void loadMyGroupChats() {
		// Sent with empty params and a null body, since handleMyGroupResponse reads neither.
		HashMap<String, Object> params = new HashMap<String, Object>();
		network.send(new ApiRequest(ApiRequest.HttpMethod.GET,
				"chat/group/my", "chat/group/my", params, null));
	}
}
