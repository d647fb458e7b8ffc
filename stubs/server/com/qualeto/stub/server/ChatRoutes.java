package com.qualeto.stub.server;

import static com.qualeto.stub.server.Main.route;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.qualeto.stub.server.Main.ApiError;
import com.qualeto.stub.server.Store.Ban;
import com.qualeto.stub.server.Store.Chat;
import com.qualeto.stub.server.Store.Msg;
import com.qualeto.stub.server.Store.Secret;
import com.qualeto.stub.server.Store.User;

/** Single and group chats: members, messages, likes, bans, applications, summons and nearby users. */
class ChatRoutes {
	private static final int PAGE = 30;
	private static final int GROUP_QUOTA = 5;
	private final Store store;

	ChatRoutes(Store store) {
		this.store = store;
	}

	void register() {
		route("*", "chat/previews", r -> previews(r, "SINGLE_AND_GROUP"));
		route("*", "chat/remark-previews", r -> previews(r, "REMARKED"));
		route("*", "chat/group/application/previews", r -> previews(r, "GROUP_APPLICATION"));
		route("GET", "chat/preview", r -> {
			User u = store.user(r);
			return Json.obj("preview", store.previewJson(chat(r.need("chatId"), u), u));
		});
		route("GET", "chat/detail", r -> {
			User u = store.user(r);
			Chat c = chat(r.need("chatId"), u);
			ObjectNode answer = detail(c, u, newer(c, r.num("maxDownloadedMsgId", 0)));
			answer.put("hasNewChatMemberBan", c.bans.stream().anyMatch(b -> "BANED_BY_REPORTS".equals(b.status)));
			return answer;
		});
		route("GET", "chat/new-messages", r -> {
			User u = store.user(r);
			Chat c = chat(r.need("chatId"), u);
			List<Msg> msgs = newer(c, r.num("maxDownloadedMsgId", 0));
			long unread = store.unread(c, u);
			if (r.num("maxReadMsgId", 0) > 0) {
				c.readUpTo.put(u.id, Math.max(c.readUpTo.getOrDefault(u.id, 0L), r.num("maxReadMsgId", 0)));
			}
			return Json.obj("messages", store.msgsJson(msgs, u), "unreadMsgCount", unread, "minValidTime", null, "vip", false,
					"allData", msgs.size() < PAGE);
		});
		route("GET", "chat/history-messages", r -> {
			User u = store.user(r);
			Chat c = chat(r.need("chatId"), u);
			List<Msg> page = older(c, r.num("maxId", Long.MAX_VALUE));
			// all of the older messages came when the page begins at the chat's first message
			return Json.obj("messages", store.msgsJson(page, u), "allData", page.isEmpty() || page.get(0) == c.msgs.get(0));
		});
		route("GET", "chat/messages", this::openChat);
		route("GET", "chat/messages/v2", r -> {
			User u = store.user(r);
			Chat c = chat(r.str("chatId") != null ? r.str("chatId") : r.need("cid"), u);
			// maxId asks for the page just below it, minId for the messages after it
			ObjectNode answer = detail(c, u, r.str("maxId") != null ? older(c, r.num("maxId", 0)) : newer(c, r.num("minId", 0)));
			answer.put("minId", c.msgs.isEmpty() ? null : c.msgs.get(0).id);
			answer.put("maxId", c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1).id);
			return answer;
		});
		route("*", "chat/message", this::sendMessage);
		route("POST", "chat/summons", r -> {
			User u = store.user(r);
			Chat c = joinedGroup(r.need("chatId"), u);
			Msg m = store.addMsg(c, u, "summons", r.need("content"));
			m.localId = r.str("localId");
			for (String member : c.members) {
				if (!member.equals(u.id)) {
					store.push.send(member, "SM", "MID", m.id, "DETAIL", store.settings(store.users.get(member)).get("detailTitlePushEnabled").asBoolean(),
							"MESSAGE", m.content);
				}
			}
			return Json.obj("message", store.msgJson(m, u));
		});
		route("GET", "chat/group/summons", r -> {
			User u = store.user(r);
			Msg m = msg(r.need("mid"));
			Chat c = store.chats.get(m.chatId);
			return Json.obj("groupChat", store.chatJson(c, u), "sysContent", store.nameOf(store.users.get(m.senderId)) + " calls everyone",
					"summonsContent", m.content);
		});
		route("POST", "chat/group/summons_invitation", r -> {
			User u = store.user(r);
			Msg m = msg(r.need("mid"));
			Chat c = store.chats.get(m.chatId);
			if (r.bool("accept", false) && !store.member(c, u)) {
				join(c, u);
			}
			return Json.obj("chat", store.chatJson(c, u));
		});
		route("POST", "chat/inputting", r -> {
			User u = store.user(r);
			Chat c = chat(r.need("chatId"), u);
			for (String member : c.members) {
				if (!member.equals(u.id)) {
					store.push.send(member, "INPUTTING", "CHAT_ID", c.id);
				}
			}
			return Json.obj();
		});
		route("POST", "chat/message/like", r -> likeMsg(r, true));
		route("POST", "chat/message/unlike", r -> likeMsg(r, false));
		route("GET", "chat/message/new_like_count", r -> {
			User u = store.user(r);
			Chat c = chat(r.need("cid"), u);
			long count = 0;
			for (Msg m : c.msgs) {
				if (u.id.equals(m.senderId)) {
					for (String liker : m.likes) {
						if (m.newLikesSeen.add(liker)) {
							count++;
						}
					}
				}
			}
			return Json.obj("newLikeCount", count);
		});
		route("GET", "chat/messages/status", r -> {
			User u = store.user(r);
			Chat c = chat(r.need("cid"), u);
			long start = r.num("startMsgId", 0);
			ObjectNode likes = Json.obj(), liked = Json.obj();
			List<String> retracted = new ArrayList<String>();
			for (Msg m : c.msgs) {
				if (Long.parseLong(m.id) >= start) {
					likes.put(m.id, m.likes.size());
					liked.put(m.id, m.likes.contains(u.id));
					if (m.retracted) {
						retracted.add(m.id);
					}
				}
			}
			return Json.obj("likeCounts", likes, "likedByCurUser", liked, "sysRetractedMessageIds", retracted);
		});
		route("*", "chat/read/message", r -> {
			User u = store.user(r);
			Msg m = msg(r.need("mid"));
			chat(m.chatId, u);
			if (!u.id.equals(m.senderId)) {
				m.read = true;
			}
			return Json.obj("transientImageReadEnabled", true);
		});
		route("*", "chat/read/report", r -> report(r, "chat/read/report"));
		route("*", "chat/report/transient_image/screenshot", r -> {
			User u = store.user(r);
			Msg m = msg(r.need("mid"));
			Chat c = chat(m.chatId, u);
			Msg note = store.addMsg(c, null, "sys", store.nameOf(u) + " took a screenshot");
			store.pushMsg(c, note);
			return Json.obj();
		});
		route("*", "chat/report", r -> report(r, "chat/report"));
		route("GET", "chat", r -> {
			User u = store.user(r);
			Chat c = store.get(store.chats, r.need("cid"), Main.GROUP_CHAT_DELETED, "chat");
			return Json.obj("chat", store.chatJson(c, u), "impactInfo", Json.obj("msgLikeCount",
					c.msgs.stream().filter(m -> u.id.equals(m.senderId)).mapToLong(m -> m.likes.size()).sum(), "rank", null, "vip", false));
		});
		route("POST", "chat", this::updateChat);
		route("POST", "conversation/remove", r -> {
			User u = store.user(r);
			for (String id : r.list("cvid")) {
				Chat c = store.chats.get(id);
				if (c != null) {
					c.removedFor.add(u.id);
				}
			}
			return Json.obj();
		});
		route("POST", "chat/remove", r -> {
			User u = store.user(r);
			chat(r.need("cid"), u).removedFor.add(u.id);
			return Json.obj();
		});
		route("POST", "chat/group", this::createOrUpdateGroup);
		route("POST", "chat/group/check", r -> {
			store.user(r);
			checkGroupFields(r);
			return Json.obj();
		});
		route("GET", "chat/group/creation/quota", r -> Json.obj("quota", quota(store.user(r))));
		route("POST", "chat/group/join", r -> {
			User u = store.user(r);
			Chat c = group(r.need("cid"));
			if (store.member(c, u)) {
				throw new ApiError(Main.GROUP_CHAT_LOGIN_USER_JOINED, "you are in this group already");
			}
			if ("KICKED".equals(c.memberStatus.get(u.id))) {
				throw new ApiError(Main.GROUP_CHAT_LOGIN_USER_KICKED, "you were removed from this group");
			}
			if (c.password != null && !c.password.isEmpty() && !c.password.equals(r.str("password"))) {
				throw new ApiError(Main.SHOW_MESSAGE, "wrong password");
			}
			if (c.members.size() >= c.capacity) {
				throw new ApiError(Main.GROUP_APPLICATION_GROUP_FULL, "this group is full");
			}
			if (c.validationNeeded) {
				Chat application = application(c, u);
				throw new ApiError(Main.GROUP_NEED_VALIDATE, c.validationQuestion,
						Json.obj("chatId", application.id, "validationQuestion", c.validationQuestion));
			}
			join(c, u);
			return Json.obj("chat", store.chatJson(c, u));
		});
		route("POST", "chat/group/quit", r -> {
			User u = store.user(r);
			Chat c = joinedGroup(r.need("cid"), u);
			c.members.remove(u.id);
			c.memberStatus.put(u.id, "QUITED");
			store.pushMsg(c, store.addMsg(c, u, "member", "QUITED"));
			return Json.obj();
		});
		route("POST", "chat/group/kick", r -> {
			User u = store.user(r);
			String suid = r.need("suid"), cid = r.str("chatId") != null ? r.str("chatId") : r.str("cid");
			User kicked = store.userOf(suid);
			if (kicked == null) {
				throw new ApiError(Main.SHOW_MESSAGE, "member not found");
			}
			// the app sends the member alone: the group is the one its scoped id names ("G" and the group's id), or the owner's that the member is in
			for (Chat g : store.chats.values()) {
				if (cid == null && "GROUP".equals(g.type) && u.id.equals(g.ownerId) && g.members.contains(kicked.id)
						&& (suid.indexOf('.') < 0 || suid.startsWith("G" + g.id + "."))) {
					cid = g.id;
				}
			}
			Chat c = ownedGroup(cid, u);
			// the notice shows the identity the kick named: an anonymous row's, or the name
			kick(c, kicked, store.anonymousOf(suid));
			return Json.obj();
		});
		route("POST", "chat/group/remove", r -> {
			User u = store.user(r);
			Chat c = ownedGroup(r.need("cid"), u);
			for (String suid : r.list("suids[]")) {
				User member = store.userOf(suid);
				if (member != null && store.member(c, member)) {
					c.members.remove(member.id);
					c.memberStatus.put(member.id, "REMOVED");
				}
			}
			return Json.obj("memberCount", c.members.size());
		});
		route("GET", "chat/group/inactive-members", r -> {
			User u = store.user(r);
			Chat c = ownedGroup(r.need("cid"), u);
			List<ObjectNode> list = new ArrayList<ObjectNode>();
			long now = System.currentTimeMillis();
			for (String member : c.members) {
				if (member.equals(c.ownerId)) {
					continue;
				}
				long last = c.created;
				for (Msg m : c.msgs) {
					if (member.equals(m.senderId)) {
						last = m.time;
					}
				}
				list.add(Json.obj("user", store.scopedUser(store.users.get(member), false, "G" + c.id), "inactiveDays", (now - last) / (24L * 3600 * 1000)));
			}
			return Json.obj("members", list);
		});
		route("GET", "chat/group/joinable", r -> {
			User u = store.user(r);
			List<ObjectNode> list = new ArrayList<ObjectNode>(), organizational = new ArrayList<ObjectNode>();
			for (Chat c : store.chats.values()) {
				if ("GROUP".equals(c.type) && !store.member(c, u) && (!c.circleLimited || c.circleId == null || c.circleId.equals(u.orgId))) {
					ObjectNode group = store.chatJson(c, u);
					list.add(group);
					if (c.circleId != null && c.circleId.equals(u.orgId)) {
						organizational.add(group);
					}
				}
			}
			return Json.obj("created", list, "joined", Collections.emptyList(), "organizational", organizational,
					"tm", System.currentTimeMillis(), "canModifyOrganization", true, "square", Collections.emptyList(), "groupChats", list,
					"joinable", list);
		});
		route("GET", "chat/group/my", r -> {
			User u = store.user(r);
			List<ObjectNode> owned = new ArrayList<ObjectNode>(), joined = new ArrayList<ObjectNode>();
			for (Chat c : store.chats.values()) {
				if ("GROUP".equals(c.type) && store.member(c, u)) {
					(u.id.equals(c.ownerId) ? owned : joined).add(store.chatJson(c, u));
				}
			}
			return Json.obj("owned", owned, "joined", joined);
		});
		route("POST", "chat/group/application", r -> {
			User u = store.user(r);
			Chat app = store.get(store.chats, r.need("chatId"), Main.SHOW_MESSAGE, "application");
			Chat group = ownedGroup(app.groupChatId, u);
			User applicant = store.users.get(store.converserOf(app, u));
			boolean approved = r.bool("approved", false);
			app.applicationStatus = approved ? "APPROVED" : "REJECTED";
			if (approved && !store.member(group, applicant)) {
				if (group.members.size() >= group.capacity) {
					throw new ApiError(Main.GROUP_APPLICATION_GROUP_FULL, "this group is full");
				}
				join(group, applicant);
			}
			Msg m = store.addMsg(app, u, "application", approved ? "approved" : "rejected");
			m.refId = app.applicationStatus;
			store.pushMsg(app, m);
			return Json.obj();
		});
		route("POST", "chat/group/application/delete", r -> {
			User u = store.user(r);
			if (r.str("chatId") != null) {
				chat(r.str("chatId"), u).removedFor.add(u.id);
			} else {
				// without a chatId, all of the user's application chats
				for (Chat c : store.chats.values()) {
					if ("GROUP_APPLICATION".equals(c.type) && store.member(c, u)) {
						c.removedFor.add(u.id);
					}
				}
			}
			return Json.obj();
		});
		route("POST", "chat/group/transfiguration", r -> {
			User u = store.user(r);
			Chat c = joinedGroup(r.str("chatId") != null ? r.str("chatId") : r.need("cid"), u);
			// a new anonymous identity in the group, with a picture of its own, while the member's quota lasts
			if (transfigurationQuota(c, u) == 0) {
				throw new ApiError(Main.SHOW_MESSAGE, "you have no transfigurations left in this group");
			}
			c.transfigurations.merge(u.id, 1, Integer::sum);
			// its colour from its own id (stepped by the golden ratio, so nearby ids lie far apart), not from the member's count
			String id = store.anonymous(u, null);
			store.anonymous.get(id)[1] = store.fileUrl(Store.picture(java.awt.Color.getHSBColor(Long.parseLong(id) * 0.618034f, 0.5f, 0.8f)));
			c.anonymousIds.put(u.id, id);
			return Json.obj("user", store.groupAnonymous(c, id), "quota", transfigurationQuota(c, u), "chat", store.chatJson(c, u));
		});
		route("GET", "chat/member/bans", r -> {
			User u = store.user(r);
			Chat c = ownedGroup(r.need("cid"), u);
			List<ObjectNode> list = new ArrayList<ObjectNode>();
			Long min = null, max = null;
			for (Ban b : c.bans) {
				if ("BANED_BY_REPORTS".equals(b.status)) {
					list.add(banJson(b, u));
					min = min == null ? b.time : Math.min(min, b.time);
					max = max == null ? b.time : Math.max(max, b.time);
				}
			}
			return Json.obj("bannedMembers", list, "minTime", min, "maxTime", max);
		});
		route("GET", "chat/member/ban/detail", r -> {
			User u = store.user(r);
			Ban b = ban(r.need("bid"));
			Chat c = store.chats.get(b.chatId);
			// each report of the banned message (its id: its place among the stand-in's reports), the reporter as the group shows them
			ObjectNode message = store.msgJson(msg(b.reportMsgId), u);
			List<ObjectNode> reports = new ArrayList<ObjectNode>();
			for (int i = 0; i < store.reports.size(); i++) {
				Store.Report x = store.reports.get(i);
				if (b.reportMsgId.equals(x.targetId)) {
					reports.add(Json.obj("id", String.valueOf(i), "reportTime", x.time, "reportUser",
							store.groupMember(c, store.users.get(x.reporterId), c.anonymousIds.get(x.reporterId)), "deleted", false,
							"reason", x.reason, "message", message));
				}
			}
			return Json.obj("reports", reports);
		});
		route("POST", "chat/member/ban/cancel", r -> {
			User u = store.user(r);
			Ban b = ban(r.need("bid"));
			ownedGroup(b.chatId, u);
			b.status = "UNBANED_BY_OWNER";
			Chat c = store.chats.get(b.chatId);
			Msg m = store.addMsg(c, store.users.get(b.userId), "ban", b.status);
			m.refId = b.id;
			m.anonymousId = msg(b.reportMsgId).anonymousId;
			store.pushMsg(c, m);
			return Json.obj();
		});
		route("GET", "chat/group/info", r -> {
			User u = store.user(r);
			String circleId = "CROWD".equals(r.str("type")) ? u.crowdId : u.orgId;
			long today = System.currentTimeMillis() - 24L * 3600 * 1000;
			long groups = 0, msgs = 0;
			for (Chat c : store.chats.values()) {
				if ("GROUP".equals(c.type) && (circleId == null || circleId.equals(c.circleId))) {
					groups++;
					msgs += c.msgs.stream().filter(m -> m.time > today).count();
				}
			}
			Store.Circle org = u.orgId == null ? null : store.circles.get(u.orgId);
			return Json.obj("groupChatCount", groups, "groupChatTodayMsgCount", msgs, "circle", store.circleJson(circleId),
					"organization", org == null ? null : Json.obj("id", org.id, "name", org.name, "type", org.orgType));
		});
		// image search in two steps: a page to fetch (the images uploaded here), then its images parsed
		route("GET", "image/search", r -> Json.obj("fetchUrl", "http://127.0.0.1:" + Main.port + "/app/image/search/page?q="
				+ java.net.URLEncoder.encode(r.need("q"), "UTF-8")));
		route("GET", "image/search/page", r -> {
			StringBuilder html = new StringBuilder("<html><body>");
			store.files.forEach((id, raw) -> {
				if (raw.type.startsWith("image/")) {
					html.append("<img src=\"http://127.0.0.1:").append(Main.port).append("/app/files/").append(id).append("\">");
				}
			});
			return new Req.Raw("text/html", html.append("</body></html>").toString().getBytes("UTF-8"));
		});
		route("POST", "image/search", r -> {
			store.user(r);
			List<ObjectNode> found = new ArrayList<ObjectNode>();
			java.util.regex.Matcher img = java.util.regex.Pattern.compile("<img src=\"([^\"]+)\"").matcher(r.need("body"));
			long offset = r.num("o", 0);
			for (int i = 0; img.find(); i++) {
				if (i >= offset && found.size() < PAGE) {
					// a result names the page it was found on: the app drops results without a referer
					String page = "http://127.0.0.1:" + Main.port + "/app/image/search/page";
					found.add(Json.obj("url", img.group(1), "referer", page, "width", 16, "height", 16, "thumbUrl", img.group(1),
							"thumbReferer", page));
				}
			}
			// an offset of -1 tells the app that there is no further page
			return Json.obj("result", found, "offset", found.size() < PAGE ? -1 : offset + found.size());
		});
		route("POST", "nearby/user", r -> {
			User u = store.user(r);
			if (r.str("discoverable") != null) {
				u.discoverable = r.bool("discoverable", false);
			}
			if (r.str("gender") != null) {
				u.gender = r.str("gender");
			}
			if (r.str("description") != null) {
				u.description = r.str("description");
			}
			if (r.params.containsKey("knockQuestion")) {
				u.knockQuestion = r.str("knockQuestion").trim().isEmpty() ? null : r.str("knockQuestion");
			}
			locate(r, u);
			return Json.obj("loginUser", store.nearbyUser(u, u));
		});
		route("GET", "nearby/users", r -> {
			User u = store.user(r);
			locate(r, u);
			List<ObjectNode> list = new ArrayList<ObjectNode>();
			for (User other : store.users.values()) {
				if (other != u && other.discoverable && (r.str("gender") == null || r.str("gender").equals(other.gender))) {
					list.add(store.nearbyUser(other, u));
				}
			}
			return Json.obj("users", list, "loginUser", store.nearbyUser(u, u), "discoverableSetted", u.discoverable);
		});
		// the stand-in's own API: a single chat of any type (FRIEND_REG, SECRET_INVITATION, FRIEND_IMPRESSION...)
		// that the user of "from" starts with the user of "to" (phone numbers), with its first message "content"
		route("POST", "admin/chat", r -> {
			User from = store.byPhone(r.need("from")), to = store.byPhone(r.need("to"));
			if (from == null) {
				throw new ApiError(Main.SHOW_MESSAGE, "user not found");
			}
			Chat c = single(r.need("type"), from, to, null, true);
			if (r.str("content") != null) {
				store.pushMsg(c, store.addMsg(c, from, "text", r.str("content")));
			}
			return Json.obj("chatId", c.id);
		});
		route("POST", "nearby/knock", r -> {
			User u = store.user(r);
			for (Chat c : store.chats.values()) {
				if ("NEARBY".equals(c.type) && store.member(c, u)) {
					if (r.bool("remove", false)) {
						c.removedFor.add(u.id);
					} else if (!c.msgs.isEmpty()) {
						c.readUpTo.put(u.id, Long.parseLong(c.msgs.get(c.msgs.size() - 1).id));
					}
				}
			}
			return Json.obj();
		});
	}

	/** The position that the app sends with a nearby request. */
	private static void locate(Req r, User u) {
		if (r.str("lon") != null && r.str("lat") != null) {
			u.lon = Double.parseDouble(r.str("lon"));
			u.lat = Double.parseDouble(r.str("lat"));
		}
	}

	private Chat chat(String id, User u) throws ApiError {
		Chat c = store.get(store.chats, id, Main.GROUP_CHAT_DELETED, "chat");
		if (!store.member(c, u) && !"GROUP".equals(c.type)) {
			throw new ApiError(Main.NOT_GROUP_CHAT_MEMBER, "you are not in this chat");
		}
		return c;
	}

	private Chat group(String id) throws ApiError {
		Chat c = store.get(store.chats, id, Main.GROUP_CHAT_DELETED, "group");
		if (!"GROUP".equals(c.type)) {
			throw new ApiError(Main.GROUP_CHAT_DELETED, "not a group");
		}
		return c;
	}

	private Chat joinedGroup(String id, User u) throws ApiError {
		Chat c = group(id);
		if (!store.member(c, u)) {
			throw new ApiError(Main.NOT_GROUP_CHAT_MEMBER, "you are not in this group");
		}
		return c;
	}

	private Chat ownedGroup(String id, User u) throws ApiError {
		Chat c = group(id);
		if (!u.id.equals(c.ownerId)) {
			throw new ApiError(Main.SHOW_MESSAGE, "only the group's owner can do this");
		}
		return c;
	}

	private Msg msg(String id) throws ApiError {
		for (Chat c : store.chats.values()) {
			for (Msg m : c.msgs) {
				if (m.id.equals(id)) {
					return m;
				}
			}
		}
		throw new ApiError(Main.SHOW_MESSAGE, "message not found");
	}

	private Ban ban(String id) throws ApiError {
		for (Chat c : store.chats.values()) {
			for (Ban b : c.bans) {
				if (b.id.equals(id)) {
					return b;
				}
			}
		}
		throw new ApiError(Main.SHOW_MESSAGE, "ban not found");
	}

	private ObjectNode banJson(Ban b, User viewer) {
		Msg reported = null;
		for (Msg m : store.chats.get(b.chatId).msgs) {
			if (m.id.equals(b.reportMsgId)) {
				reported = m;
			}
		}
		// the member as the banned message was sent: under its anonymous identity, or the name
		return Json.obj("banId", b.id, "banTime", b.time, "bannedUser", store.groupMember(store.chats.get(b.chatId), store.users.get(b.userId),
				reported == null ? null : reported.anonymousId),
				"lastReportMessage", reported == null ? null : store.msgJson(reported, viewer), "isNew", true, "status", b.status);
	}

	private List<Msg> newer(Chat c, long afterId) {
		List<Msg> out = new ArrayList<Msg>();
		for (Msg m : c.msgs) {
			if (Long.parseLong(m.id) > afterId) {
				out.add(m);
			}
		}
		return out.subList(Math.max(0, out.size() - PAGE), out.size());
	}

	/** The newest page of the messages before the id, oldest first. */
	private List<Msg> older(Chat c, long beforeId) {
		List<Msg> out = new ArrayList<Msg>();
		for (Msg m : c.msgs) {
			if (Long.parseLong(m.id) < beforeId) {
				out.add(m);
			}
		}
		return out.subList(Math.max(0, out.size() - PAGE), out.size());
	}

	private ObjectNode detail(Chat c, User u, List<Msg> msgs) {
		User owner = c.ownerId == null ? null : store.users.get(c.ownerId);
		if (!msgs.isEmpty()) {
			c.readUpTo.put(u.id, Math.max(c.readUpTo.getOrDefault(u.id, 0L), Long.parseLong(msgs.get(msgs.size() - 1).id)));
		}
		String scope = "GROUP".equals(c.type) ? "G" + c.id : null;
		// in a group, the user is the member's current anonymous identity there (the older screens send as it and morph it)
		ObjectNode anonymous = scope != null ? store.groupAnonymous(c, store.anonymousId(c, u)) : store.scopedUser(u, true);
		return Json.obj("chat", store.chatJson(c, u), "messages", store.msgsJson(msgs, u),
				"loginUser", scope != null ? anonymous : store.scopedUser(u, !"NAMED_USER".equals(c.roles.get(u.id))),
				"allData", msgs.size() < PAGE, "minValidTime", c.created, "vip", false, "transfigurationQuota", transfigurationQuota(c, u),
				"newLikeCount", 0, "groupOwner", scope != null && u.id.equals(c.ownerId) ? store.scopedUser(owner, false, scope) : null,
				"anonymousUser", anonymous,
				"avatarId", u.orgId);
	}

	private Object previews(Req r, String which) throws ApiError {
		User u = store.user(r);
		List<String> ids = r.list("chatIds[]");
		List<String> minIds = r.list("minMsgIds[]");
		List<String> readIds = r.list("maxAsReadMsgIds[]");
		for (int i = 0; i < ids.size() && i < readIds.size(); i++) {
			Chat c = store.chats.get(ids.get(i));
			if (c != null && store.member(c, u)) {
				c.readUpTo.put(u.id, Math.max(c.readUpTo.getOrDefault(u.id, 0L), Long.parseLong(readIds.get(i))));
			}
		}
		List<Chat> list = new ArrayList<Chat>();
		for (Chat c : store.chats.values()) {
			boolean fits = "GROUP_APPLICATION".equals(which) ? "GROUP_APPLICATION".equals(c.type)
					: "REMARKED".equals(which) ? c.remarks.containsKey(u.id) : !"GROUP_APPLICATION".equals(c.type);
			if (fits && store.member(c, u) && !c.removedFor.contains(u.id)) {
				list.add(c);
			}
		}
		List<ObjectNode> previews = new ArrayList<ObjectNode>();
		// the nearby chats others started (knocks) come as one aggregate, which holds their previews
		List<ObjectNode> knocks = new ArrayList<ObjectNode>();
		for (Chat c : list) {
			boolean knock = "NEARBY".equals(c.type) && !u.id.equals(c.ownerId);
			(knock ? knocks : previews).add(store.previewJson(c, u));
		}
		if (!knocks.isEmpty()) {
			ObjectNode last = knocks.get(knocks.size() - 1);
			previews.add(Json.typed("MobileKnockAggregatePreview", "unreadMsgCount",
					knocks.stream().mapToLong(k -> k.get("unreadMsgCount").asLong()).sum(), "orderTime", last.get("orderTime"),
					"lastMessage", last.get("lastMessage"), "knockPreviews", knocks));
		}
		// the group applications come as one aggregate too, the chat tab's row that opens their list
		List<ObjectNode> applications = new ArrayList<ObjectNode>();
		for (Chat c : store.chats.values()) {
			if ("SINGLE_AND_GROUP".equals(which) && "GROUP_APPLICATION".equals(c.type) && store.member(c, u) && !c.removedFor.contains(u.id)) {
				applications.add(store.previewJson(c, u));
			}
		}
		if (!applications.isEmpty()) {
			ObjectNode last = Collections.max(applications, (a, b) -> Long.compare(a.get("orderTime").asLong(), b.get("orderTime").asLong()));
			previews.add(Json.typed("MobileGroupApplicationAggregatePreview", "unreadMsgCount",
					applications.stream().mapToLong(p -> p.get("unreadMsgCount").asLong()).sum(), "orderTime", last.get("orderTime"),
					"lastMessage", last.get("lastMessage"), "notifyNewMessage", last.get("notifyNewMessage")));
		}
		List<Store.SysNote> notes = new ArrayList<Store.SysNote>();
		for (Store.SysNote n : store.sysNotes) {
			if (n.shownTo(u)) {
				notes.add(n);
			}
		}
		if (!"GROUP_APPLICATION".equals(which) && !notes.isEmpty()) {
			Store.SysNote last = notes.get(notes.size() - 1);
			previews.add(Json.typed("MobileSysNotificationPreview", "unreadMsgCount",
					notes.stream().filter(n -> !u.readSysNotes.contains(n.id)).count(), "orderTime", last.time,
					"lastSysNotification", store.sysNoteJson(last)));
		}
		return Json.obj("previews", previews, "minMsgIds", minIds);
	}

	/** Opens a single chat (or the group application chat): by its id, or with a secret's author, a user, a nearby user or a phone (none before its first message). */
	private Object openChat(Req r) throws ApiError {
		User u = store.user(r);
		Chat c = started(r, u, false);
		// the anonymous identity a new chat offers has the server's default avatar: the identity part shows only those with one
		ObjectNode answer = c == null ? Json.obj("messages", Collections.emptyList(), "anonymousUser",
				store.scopedUser(u, true).put("avatar", Store.defaultAvatar()), "avatarId", u.orgId)
				: detail(c, u, newer(c, r.num("maxId", 0)));
		answer.setAll(Json.obj("pullMark", c == null || c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1).id, "refreshInteval", 30,
				"supportChat", true, "knockNotice", null, "systemAlert", null));
		// a new chat of a secret where the user has an identity already (a comment, a chat) is held to it
		String scoped = String.valueOf(r.str("scopedUserId"));
		Secret s = store.secrets.get(scoped.startsWith("S") ? scoped.substring(1, scoped.indexOf('.')) : r.str("secretId"));
		ObjectNode mine = c == null && s != null ? store.secretUser(u, s) : null;
		if (mine != null && mine.has("id")) {
			answer.set("loginUser", mine);
		}
		if (c != null && "GROUP_APPLICATION".equals(c.type)) {
			answer.put("validationQuestion", store.chats.get(c.groupChatId).validationQuestion);
		}
		return answer;
	}

	/** The chat that a request names: by its id, or with a secret's author, a scoped user, a nearby user, a group applied to or a phone (started if create). */
	private Chat started(Req r, User u, boolean create) throws ApiError {
		Chat c;
		if (r.str("chatId") != null) {
			c = chat(r.str("chatId"), u);
		} else if (r.str("secretId") != null) {
			Secret s = store.secrets.get(r.str("secretId"));
			if (s == null || s.deleted) {
				throw new ApiError(Main.SECRET_DELETED, "this secret has been deleted");
			}
			c = single("SECRET", u, store.users.get(s.authorId), s.id, create);
		} else if (r.str("scopedUserId") != null) {
			// a user scoped to a secret ("S" and its id) or a group ("G") starts a chat of that secret or group, in a group one of that identity
			String scoped = r.str("scopedUserId"), scope = scoped.substring(0, Math.max(0, scoped.indexOf('.')));
			String type = scope.startsWith("S") ? "SECRET" : scope.startsWith("G") ? "GROUP_SINGLE" : "ANONYMOUS_LETTER";
			c = single(type, u, store.userOf(scoped), scope.isEmpty() ? null : scope.startsWith("G") ? scoped : scope.substring(1), create);
		} else if (r.str("nid") != null) {
			c = single("NEARBY", u, store.get(store.users, r.str("nid"), Main.SHOW_MESSAGE, "user"), null, create);
		} else if (r.str("appliedChatId") != null) {
			c = application(group(r.str("appliedChatId")), u);
		} else {
			User other = store.byPhone(r.need("pno"));
			if (other == null) {
				throw new ApiError(Main.PHONE_NOT_REGISTERED, "this phone number is not registered");
			}
			c = single("ANONYMOUS_LETTER", u, other, null, create);
		}
		return c;
	}

	/** The single chat of the two users of this type (started if create, else null); scopeId is the secret of a SECRET chat, the row's scoped id
	 * (G<group>.<id>) of a GROUP_SINGLE one: a chat for each identity of the member chatted to. */
	private Chat single(String type, User u, User other, String scopeId, boolean create) throws ApiError {
		if (other == null || other == u) {
			throw new ApiError(Main.SHOW_MESSAGE, "no one to chat with");
		}
		boolean group = "GROUP_SINGLE".equals(type);
		for (Chat c : store.chats.values()) {
			if (type.equals(c.type) && store.member(c, u) && store.member(c, other)
					&& (scopeId == null || scopeId.equals(group ? c.scopedUserId : c.secretId))) {
				return c;
			}
		}
		if (!create) {
			return null;
		}
		Chat c = new Chat();
		c.id = store.id();
		c.type = type;
		c.ownerId = u.id;
		c.secretId = group ? null : scopeId;
		c.groupChatId = group ? scopeId.substring(1, scopeId.indexOf('.')) : null;
		c.scopedUserId = group ? scopeId : null;
		c.members.add(u.id);
		c.members.add(other.id);
		store.chats.put(c.id, c);
		return c;
	}

	private Chat application(Chat group, User u) {
		for (Chat c : store.chats.values()) {
			if ("GROUP_APPLICATION".equals(c.type) && group.id.equals(c.groupChatId) && store.member(c, u)) {
				return c;
			}
		}
		Chat c = new Chat();
		c.id = store.id();
		c.type = "GROUP_APPLICATION";
		c.groupChatId = group.id;
		c.ownerId = u.id;
		c.members.add(u.id);
		c.members.add(group.ownerId);
		store.chats.put(c.id, c);
		return c;
	}

	private Object sendMessage(Req r) throws ApiError {
		User u = store.user(r);
		Chat c;
		if (r.str("chatId") != null) {
			c = chat(r.str("chatId"), u);
		} else if (r.str("pno") != null) {
			User other = store.byPhone(r.str("pno"));
			if (other == null) {
				Main.log("text message to " + r.str("pno") + ": " + r.str("content"));
				return Json.obj("messages", Collections.emptyList());
			}
			c = single("ANONYMOUS_LETTER", u, other, null, true);
			if (r.str("remark") != null) {
				c.remarks.put(u.id, r.str("remark"));
			}
		} else if (r.str("appliedChatId") != null) {
			c = application(group(r.str("appliedChatId")), u);
		} else {
			c = started(r, u, true);
		}
		if ("GROUP".equals(c.type) && !store.member(c, u)) {
			throw new ApiError(Main.NOT_GROUP_CHAT_MEMBER, "you are not in this group");
		}
		String other = store.converserOf(c, u);
		if (!"GROUP".equals(c.type) && c.blockedBy.contains(other)) {
			throw new ApiError(Main.CHAT_MESSAGE_BLOCKED_BY_CONVERSER, "you were blocked");
		}
		if (!"GROUP".equals(c.type) && c.blockedBy.contains(u.id)) {
			throw new ApiError(Main.CHAT_MESSAGE_BLOCKED_BY_LOGIN_USER, "you blocked this chat");
		}
		for (Ban b : c.bans) {
			if (b.userId.equals(u.id) && "BANED_BY_REPORTS".equals(b.status)) {
				throw new ApiError(Main.CHAT_MESSAGE_BAN, "you are banned in this group");
			}
		}
		Msg m;
		if (r.file("picture") != null) {
			m = store.addMsg(c, u, r.bool("transient", false) ? "transient" : "image", null);
			m.url = store.fileUrl(r.file("picture"));
		} else if (r.file("voice") != null) {
			m = store.addMsg(c, u, "voice", null);
			m.url = store.fileUrl(r.file("voice"));
			m.duration = (int) r.num("duration", 0);
		} else if (r.str("sharedGroupChatId") != null) {
			m = store.addMsg(c, u, "groupchat", null);
			m.refId = group(r.str("sharedGroupChatId")).id;
		} else if (r.str("secretId") != null && !"SECRET".equals(c.type)) {
			m = store.addMsg(c, u, "secret", r.str("content"));
			m.refId = r.str("secretId");
		} else {
			String content = r.str("content");
			if (content == null || content.trim().isEmpty()) {
				throw new ApiError(Main.SHOW_MESSAGE, "the message is empty");
			}
			m = store.addMsg(c, u, "text", content);
		}
		m.localId = r.str("localId") != null ? r.str("localId") : r.str("localId2");
		c.removedFor.clear();
		// the identity each side first sends with is theirs in the chat; a group's message keeps the one it is sent with (the older
		// screens name none but the owner's: theirs is the anonymous one), the anonymous identity the member has at the time
		c.roles.putIfAbsent(u.id, r.str("senderRole"));
		String role = r.bool("asGroupOwner", false) ? "GROUP_OWNER" : r.str("senderRole") != null ? r.str("senderRole") : "ANONYMOUS_USER";
		if ("GROUP".equals(c.type) && "ANONYMOUS_USER".equals(role)) {
			m.anonymousId = store.anonymousId(c, u);
		}
		store.pushMsg(c, m);
		return Json.obj("message", store.msgJson(m, u), "messages", Collections.singletonList(store.msgJson(m, u)));
	}

	private Object likeMsg(Req r, boolean like) throws ApiError {
		User u = store.user(r);
		Msg m = msg(r.need("mid"));
		Chat c = chat(m.chatId, u);
		if (like && m.likes.add(u.id) && !u.id.equals(m.senderId)) {
			store.push.send(m.senderId, "CHAT_MESSAGE_LIKE", "CID", c.id, "MID", m.id, "LIKE_COUNT", m.likes.size());
		} else if (!like) {
			m.likes.remove(u.id);
		}
		return Json.obj("likedCount", m.likes.size());
	}

	/** Reports a chat message; three reports ban its sender in a group. */
	private Object report(Req r, String kind) throws ApiError {
		User u = store.user(r);
		String target = r.str("mid") != null ? r.str("mid") : r.str("cid") != null ? r.str("cid") : r.str("id");
		store.reports.add(AccountRoutes.report(u, kind, target, r.str("type")));
		if (target != null && r.str("mid") != null) {
			Msg m = msg(target);
			Chat c = store.chats.get(m.chatId);
			long reports = store.reports.stream().filter(x -> target.equals(x.targetId)).count();
			if ("GROUP".equals(c.type) && reports >= 3 && c.bans.stream().noneMatch(b -> b.userId.equals(m.senderId))) {
				store.pushMsg(c, store.ban(c, m));
			}
		}
		return Json.obj();
	}

	/** Remark, block and new-message notification of a chat (the "chat" path of both generations). */
	private Object updateChat(Req r) throws ApiError {
		User u = store.user(r);
		List<String> ids = r.list("cid[]");
		if (ids.isEmpty()) {
			ids.add(r.need("cid"));
		}
		for (String id : ids) {
			Chat c = chat(id, u);
			if (r.str("remark") != null) {
				c.remarks.put(u.id, r.str("remark"));
			}
			if (r.str("notifyNewMessage") != null) {
				c.notify.put(u.id, r.bool("notifyNewMessage", true));
			}
			// BlockType's fields: "blocked" blocks this chat's converser, "allBlocked" every chat of the secret
			if (r.str("blocked") != null || r.str("allBlocked") != null) {
				boolean blocked = r.bool("blocked", r.bool("allBlocked", false));
				for (Chat other : store.chats.values()) {
					if (other == c || r.str("allBlocked") != null && c.secretId != null && c.secretId.equals(other.secretId)
							&& store.member(other, u)) {
						if (blocked) {
							other.blockedBy.add(u.id);
						} else {
							other.blockedBy.remove(u.id);
						}
					}
				}
			}
		}
		return Json.obj("chat", store.chatJson(store.chats.get(ids.get(0)), u));
	}

	private void checkGroupFields(Req r) throws ApiError {
		String name = r.str("name");
		if (name != null && (name.trim().isEmpty() || name.length() > 20)) {
			throw new ApiError(Main.SHOW_MESSAGE, "a group name has 1 to 20 characters");
		}
		if (r.str("description") != null && r.str("description").length() > 200) {
			throw new ApiError(Main.SHOW_MESSAGE, "the description is too long");
		}
		if (r.bool("validationNeeded", false) && (r.str("validationQuestion") == null || r.str("validationQuestion").trim().isEmpty())) {
			throw new ApiError(Main.SHOW_MESSAGE, "a validation question is needed");
		}
	}

	/** The transfigurations the member has left in the group. */
	private int transfigurationQuota(Chat c, User u) {
		return GROUP_QUOTA - c.transfigurations.getOrDefault(u.id, 0);
	}

	private int quota(User u) {
		long owned = store.chats.values().stream().filter(c -> "GROUP".equals(c.type) && u.id.equals(c.ownerId)).count();
		return (int) Math.max(0, GROUP_QUOTA - owned);
	}

	/** chat/group creates a group, or with cid (or cid[]) changes a group's name, description, password, icon or circle. */
	private Object createOrUpdateGroup(Req r) throws ApiError {
		User u = store.user(r);
		checkGroupFields(r);
		List<String> ids = r.list("cid[]");
		if (r.str("cid") != null) {
			ids.add(r.str("cid"));
		}
		if (ids.isEmpty()) {
			if (r.str("name") == null) {
				throw new ApiError(Main.SHOW_MESSAGE, "a group needs a name");
			}
			if (quota(u) == 0) {
				throw new ApiError(Main.SHOW_MESSAGE, "you cannot create more groups");
			}
			Chat c = new Chat();
			c.id = store.id();
			c.type = "GROUP";
			c.ownerId = u.id;
			c.members.add(u.id);
			store.chats.put(c.id, c);
			ids.add(c.id);
		}
		Chat c = null;
		for (String id : ids) {
			c = ownedGroup(id, u);
			if (r.str("name") != null) {
				c.name = r.str("name");
			}
			if (r.str("description") != null) {
				c.description = r.str("description");
			}
			if (r.str("password") != null) {
				c.password = r.str("password");
				c.passwordHint = r.str("passwordHint");
			}
			if (r.file("icon") != null) {
				c.icon = store.fileUrl(r.file("icon"));
			} else if (r.str("icon") != null) {
				c.icon = r.str("icon");
			}
			if (r.str("validationNeeded") != null) {
				c.validationNeeded = r.bool("validationNeeded", false);
				c.validationQuestion = r.str("validationQuestion");
			}
			if (r.str("limitedGender") != null) {
				c.limitedGender = r.str("limitedGender");
			}
			if (r.str("circleLimited") != null || r.str("organizationLimited") != null) {
				c.circleLimited = r.bool("circleLimited", r.bool("organizationLimited", false));
			}
			if (r.str("circleId") != null) {
				c.circleId = r.str("circleId");
			} else if (r.str("setOrganization") != null) {
				c.circleId = r.bool("setOrganization", false) ? u.orgId : null;
			}
		}
		return Json.obj("chat", store.chatJson(c, u), "quota", quota(u));
	}

	private void join(Chat c, User u) {
		c.members.add(u.id);
		c.memberStatus.put(u.id, "JOINED");
		Msg m = store.addMsg(c, u, "member", "JOINED");
		store.pushMsg(c, m);
		for (String member : c.members) {
			store.push.send(member, "GROUP_CHAT_MEMBER_COUNT", "CID", c.id, "CNT", String.valueOf(c.members.size()));
		}
	}

	private void kick(Chat c, User kicked, String anonymousId) throws ApiError {
		if (!store.member(c, kicked) || kicked.id.equals(c.ownerId)) {
			throw new ApiError(Main.NOT_GROUP_CHAT_MEMBER, "not a member of this group");
		}
		c.members.remove(kicked.id);
		c.memberStatus.put(kicked.id, "KICKED");
		Msg m = store.addMsg(c, kicked, "member", "KICKED");
		m.anonymousId = anonymousId;
		store.pushMsg(c, m);
	}
}
