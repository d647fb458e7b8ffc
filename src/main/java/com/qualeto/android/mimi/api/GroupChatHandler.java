/*
 * Loads, joins and quits group chats and keeps the cached chat and session list in step with the
 * server's answers. The public methods send requests through the network layer. onResponse routes
 * each answer by URL to a handler, which updates the chat base cache and session cache and then
 * notifies listeners with a GroupChatResult. Each request carries the chat id as its body so the
 * response handler knows which chat it concerns. Sender roles and the group ids where the user
 * acts as a normal user live in per-user settings and need no request.
 */
package com.qualeto.android.mimi.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.models.chat.mapper.ChatMapperFactory;
import com.qualeto.android.mimi.models.entities.GroupChatImpact;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChatResult;
import com.qualeto.android.mimi.models.request.MemberRole;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.domain.GroupChatInfoResp;
import com.qualeto.android.mimi.util.AppConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupChatHandler extends BaseController {

	/**
	 * Registering these three URLs in the constructor is what makes their responses reach
	 * onResponse on this instance.
	 */
	public GroupChatHandler() {
		network.register("chat/group/join", this);
		network.register("chat/group/quit", this);
		network.register("chat", this);
	}

	@Override
	public void onResponse(ApiRequest request, JsonApiResponse response) {
		// Dispatch is by exact URL match; an answer for any other URL is ignored.
		if ("chat/group/join".equals(request.getUrl())) {
			handleJoinResponse(request, response);
		} else if ("chat/group/quit".equals(request.getUrl())) {
			handleQuitResponse(request, response);
		} else if ("chat".equals(request.getUrl())) {
			handleLoadResponse(request, response);
		}
	}

	/**
	 * 获取群聊信息
	 */
	public void loadGroupChat(String chatId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cid", chatId);

		// Status -1 with the LOAD event tells listeners a load is pending before the answer
		// arrives.
		notifyChanged(new GroupChatResult(
				-1, "", chatId,
				GroupChatResult.GroupChatEvent.LOAD));
		// The chat id goes in as the request body, and handleLoadResponse reads it back to label
		// its result.
		network.send(new ApiRequest(ApiRequest.HttpMethod.GET,
				"chat", "chat", params,
				chatId));
	}

	/**
	 * 获取发言身份（马甲／真名）
	 */
	public MemberRole getSenderRole(String cid) {
		// All roles are kept in one map under a single per-user key, with an empty map as the
		// default, so an unknown cid gives null.
		Map<String, MemberRole> cachedRoles = settingsStore.getUserValue(
				new TypeReference<HashMap<String, MemberRole>>() {
				}, "cached_chat_sender_roles", new HashMap<String, MemberRole>());
		return cachedRoles.get(cid);
	}

	/**
	 * 保存发言身份（马甲／真名）
	 */
	public void setSenderRole(String cid, MemberRole role) {
		// A null cid is ignored and nothing is saved.
		if (cid != null) {
			Map<String, MemberRole> cachedRoles = settingsStore.getUserValue(
					new TypeReference<HashMap<String, MemberRole>>() {
					}, "cached_chat_sender_roles", new HashMap<String, MemberRole>());
			if (cachedRoles.containsKey(cid)) {
				cachedRoles.remove(cid);
			}
			// The whole map is written back under the same key, so a role saved for one chat
			// leaves the others in place.
			cachedRoles.put(cid, role);
			settingsStore.saveUserValue(cachedRoles, "cached_chat_sender_roles");
		}
	}
	
	/**
	 * Keeps a per-user list of group ids. For example, with a stored list [a], a false call for b
	 * gives [a, b] and saves it, a second false call for b changes nothing, and a true call for a
	 * gives [b] and saves.
	 */
	public void setAsNormalUser(String groupId, boolean asGroupOwner) {
		List<String> normalUserGroupIds = settingsStore.getUserValue(AppConstants.TypeRefs.stringListType, "as_normal_user_group_ids", new ArrayList<String>());
		// A true value removes the id, and the save happens only if the id was present. A false
		// value appends the id only when it is absent, so it is stored at most once.
		boolean isChanged = asGroupOwner ? normalUserGroupIds.removeAll(Collections.singleton(groupId))
				: !normalUserGroupIds.contains(groupId) && normalUserGroupIds.add(groupId);
		if (isChanged) settingsStore.saveUserValue(normalUserGroupIds, "as_normal_user_group_ids");
	}

	/**
	 * 加入群聊
	 */
	public void joinGroupChat(String cid, String pwd) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cid", cid);
		// A null pwd leaves the password field out of the request entirely.
		if (pwd != null)
			params.put("password", pwd);
		// The cid is the body so that handleJoinResponse can find the cached chat to mark as
		// joined.
		network.send(new ApiRequest(ApiRequest.HttpMethod.POST,
				"chat/group/join", "chat/group/join", params, cid));
	}

	/**
	 * 取消加入群组
	 */
	public void cancelJoin() {
		// Cancels by the same name the join request was sent under.
		network.cancel("chat/group/join");
	}

	/**
	 * Drops a group chat the user left or dissolved from the session list, as a quit answer does,
	 * and tells the listeners when asked to.
	 */
	public void removeGroupChat(String chatId, boolean notify) {
		models.getSessionCache().removeSession(chatId);
		if (notify) {
			// Status 0 with the QUIT event matches a successful quit answer, so listeners can
			// treat both the same way.
			notifyChanged(new GroupChatResult(0, "", chatId, GroupChatResult.GroupChatEvent.QUIT));
		}
	}

	private void handleJoinResponse(ApiRequest request, JsonApiResponse response) {
		String chatId = (String) request.getBody();
		// Only status 0 changes the caches; the JOIN result is sent either way, with the server's
		// status and message.
		if (response.getStatusCode() == 0) {
			// Requires the chat to be in the base cache already as a GroupChat, for example after
			// loadGroupChat, because it is cast and changed here.
			GroupChat groupChat = (GroupChat) models.getChatBaseCache()
					.getBase(chatId);
			groupChat.setStatus(GroupMemberStatus.JOINED);
			models.getChatBaseCache().saveBase(groupChat);
			// A session is built from the joined chat and saved, so the chat shows up in the
			// session list.
			models.getSessionCache().saveSession(
					ChatSession.genChatSessionByChat(groupChat));
		}
		notifyChanged(new GroupChatResult(response.getStatusCode(), response
				.getErrMsg(), chatId, GroupChatResult.GroupChatEvent.JOIN));
	}

	private void handleQuitResponse(ApiRequest request, JsonApiResponse response) {
		String chatId = (String) request.getBody();
		if (response.getStatusCode() == 0) {
			GroupChat groupChat = (GroupChat) models.getChatBaseCache()
					.getBase(chatId);
			// After a quit the chat stays in the base cache marked QUITED, but its session is
			// removed.
			groupChat.setStatus(GroupMemberStatus.QUITED);
			models.getChatBaseCache().saveBase(groupChat);
			models.getSessionCache().removeSession(chatId);
		}
		notifyChanged(new GroupChatResult(response.getStatusCode(), response
				.getErrMsg(), chatId, GroupChatResult.GroupChatEvent.QUIT));
	}

	private void handleLoadResponse(ApiRequest request, JsonApiResponse response) {
		String chatId = (String) request.getBody();
		try {
			if (response.getStatusCode() == 0) {
				// The response data is parsed into GroupChatInfoResp, a mapper is chosen for its
				// chat, and the chat is converted into a GroupChat.
				GroupChatInfoResp resp = jsonMapper.parse(response
						.getJsonData().toString(), GroupChatInfoResp.class);

				GroupChat groupChat = (GroupChat) new ChatMapperFactory()
						.mapperFor(resp.getChat())
						.toChat(resp.getChat());
				GroupChatResult chatResult = new GroupChatResult(
						response.getStatusCode(), response.getErrMsg(),
						groupChat, chatId, GroupChatResult.GroupChatEvent.LOAD);

				// The impact info is attached before the chat is saved and before listeners are
				// notified.
				groupChat.setImpact(GroupChatImpact.parseGroupChatImpact(resp.getImpactInfo()));

				models.getChatBaseCache().saveBase(groupChat);
				notifyChanged(chatResult);
			} else {
				notifyChanged(new GroupChatResult(response.getStatusCode(),
						response.getErrMsg(), null, chatId,
						GroupChatResult.GroupChatEvent.LOAD));
			}
		} catch (Exception e) {
			// Any parse, mapping or cast failure is reported as status -1004 with no message, so a
			// load answer ends in a LOAD notification on success, on error status and on
			// exception.
			notifyChanged(new GroupChatResult(
					-1004, null, null, chatId,
					GroupChatResult.GroupChatEvent.LOAD));
		}
	}

}
