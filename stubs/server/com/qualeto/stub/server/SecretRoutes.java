package com.qualeto.stub.server;

import static com.qualeto.stub.server.Main.route;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.qualeto.stub.server.Main.ApiError;
import com.qualeto.stub.server.Store.Circle;
import com.qualeto.stub.server.Store.Comment;
import com.qualeto.stub.server.Store.Note;
import com.qualeto.stub.server.Store.Secret;
import com.qualeto.stub.server.Store.Survey;
import com.qualeto.stub.server.Store.SysNote;
import com.qualeto.stub.server.Store.User;

/** Secrets and their feeds, comments, likes, reports, notifications and surveys. */
class SecretRoutes {
	private static final int PAGE = 20;
	private final Store store;
	private final List<ObjectNode> topics = new ArrayList<ObjectNode>();

	SecretRoutes(Store store) {
		this.store = store;
		for (String name : new String[] { "Work", "Love", "Campus" }) {
			topics.add(Json.obj("id", store.id(), "name", name, "imageUrl", null));
		}
	}

	void register() {
		route("*", "secret/create", this::create);
		route("GET", "secret", this::detail);
		route("GET", "secret/abbr", r -> {
			User u = store.user(r);
			return Json.obj("secret", store.secretJson(secret(r.need("sid")), u));
		});
		route("GET", "feeds/v2", r -> feeds(r, "feeds"));
		route("GET", "feeds", r -> feeds(r, "feed"));
		route("GET", "feed/blocked", r -> {
			User u = store.user(r);
			List<ObjectNode> blocked = new ArrayList<ObjectNode>();
			for (Secret s : store.secrets.values()) {
				if (s.blockedBy.contains(u.id) && !s.deleted) {
					blocked.add(store.secretJson(s, u));
				}
			}
			return Json.obj("feed", blocked);
		});
		// outsider asks for the outsiders' secrets: of those who publish to the circle without being its members
		route("GET", "circle/secrets", r -> timeline(r, s -> inCircle(r, s)
				&& !(r.bool("outsider", false) && store.circles.get(s.circleId).members.contains(s.authorId))));
		route("GET", "premium/secrets", r -> timeline(r, s -> inCircle(r, s) && s.likes.size() + s.comments.size() > 0));
		route("GET", "hot/secrets", r -> timeline(r, s -> s.likes.size() + s.comments.size() > 0));
		route("GET", "nearby/secrets", r -> timeline(r, s -> s.circleId == null || "CITY".equals(store.circles.get(s.circleId).kind)));
		route("GET", "topic/secrets", r -> timeline(r, s -> r.str("topicId") != null && r.str("topicId").equals(s.topic)));
		route("GET", "subject/secrets", r -> timeline(r, s -> r.str("subject") != null && s.labels.contains(r.str("subject"))));
		route("*", "organization/secrets", r -> {
			User u = store.user(r);
			String org = r.str("organizationId") != null ? r.str("organizationId") : u.orgId;
			ObjectNode answer = timeline(r, s -> org != null && org.equals(s.circleId));
			List<ObjectNode> wrapped = new ArrayList<ObjectNode>();
			Circle c = org == null ? null : store.circles.get(org);
			answer.get("secrets").forEach(s -> wrapped.add(Json.obj("organization", c == null ? null
					: Json.obj("id", c.id, "name", c.name, "type", c.orgType), "secret", s)));
			answer.set("organizationSecrets", Json.arr(wrapped));
			return answer;
		});
		route("GET", "secret/topics", r -> {
			store.user(r);
			return Json.obj("topics", topics);
		});
		route("POST", "secret/subscribe", r -> {
			secret(r.need("sid")).subscribers.add(store.user(r).id);
			return Json.obj();
		});
		route("POST", "secret/unsubscribe", r -> {
			secret(r.need("sid")).subscribers.remove(store.user(r).id);
			return Json.obj();
		});
		route("POST", "secret/block", r -> {
			secret(r.need("sid")).blockedBy.add(store.user(r).id);
			return Json.obj();
		});
		route("POST", "secret/unblock", r -> {
			User u = store.user(r);
			Secret s = store.secrets.get(r.need("sid"));
			if (s != null) {
				s.blockedBy.remove(u.id);
			}
			return Json.obj();
		});
		route("POST", "secret/remove", r -> {
			User u = store.user(r);
			Secret s = secret(r.need("sid"));
			if (!u.id.equals(s.authorId)) {
				throw new ApiError(Main.SHOW_MESSAGE, "only the author can remove this secret");
			}
			s.deleted = true;
			return Json.obj();
		});
		route("POST", "secret/conversation", r -> {
			User u = store.user(r);
			Secret s = secret(r.need("sid"));
			if (!u.id.equals(s.authorId)) {
				throw new ApiError(Main.SHOW_MESSAGE, "only the author can change this");
			}
			// the app sends the state before the change
			s.strangerEnabled = !r.bool("allowConversation", s.strangerEnabled);
			return Json.obj("secret", store.secretJson(s, u));
		});
		route("POST", "secret/share/contacts", this::shareToContacts);
		route("GET", "labels/hot", r -> {
			store.user(r);
			return Json.obj("labels", hotLabels(r.str("circleId")));
		});
		route("GET", "label/secrets", this::labelSecrets);
		route("POST", "secret/like", r -> like(r, true));
		route("POST", "secret/unlike", r -> like(r, false));
		route("POST", "secret/dislike", r -> {
			User u = store.user(r);
			Secret s = secret(r.need("sid"));
			if (r.bool("cancel", false)) {
				s.dislikes.remove(u.id);
			} else {
				s.dislikes.add(u.id);
				s.likes.remove(u.id);
			}
			return Json.obj("dislikedCounts", s.dislikes.size());
		});
		route("*", "secret/report", r -> report(r, "secret/report"));
		route("GET", "comments", this::comments);
		route("GET", "comment", r -> {
			User u = store.user(r);
			Comment c = comment(r.need("commentId"));
			Secret s = secret(c.secretId);
			return Json.obj("secret", store.secretJson(s, u), "comment", store.commentJson(c, u), "canTransfigure", false,
					"loginUser", store.secretUser(u, s), "avatarId", u.orgId);
		});
		route("POST", "comment/create", this::createComment);
		route("POST", "comment/remove", r -> {
			User u = store.user(r);
			Comment c = comment(r.need("cid"));
			if (!u.id.equals(c.authorId) && !u.id.equals(secret(c.secretId).authorId)) {
				throw new ApiError(Main.SHOW_MESSAGE, "only the author can remove this comment");
			}
			c.removed = true;
			return Json.obj();
		});
		route("POST", "comment/block", r -> blockComment(r, true));
		route("POST", "comment/unblock", r -> blockComment(r, false));
		route("POST", "comment/like", r -> likeComment(r, true));
		route("POST", "comment/unlike", r -> likeComment(r, false));
		route("POST", "comment/dislike", r -> {
			User u = store.user(r);
			Comment c = comment(r.need("cid"));
			if (r.bool("cancel", false)) {
				c.dislikes.remove(u.id);
			} else {
				c.dislikes.add(u.id);
				c.likes.remove(u.id);
			}
			return Json.obj("dislikedCount", c.dislikes.size());
		});
		route("*", "comment/report", r -> report(r, "comment/report"));
		route("GET", "notifications/v2", r -> notifications(r));
		route("GET", "notifications", r -> notifications(r));
		route("GET", "unread/count", this::unreadCount);
		route("GET", "sys_notifications", r -> {
			User u = store.user(r);
			List<ObjectNode> list = new ArrayList<ObjectNode>();
			for (SysNote n : store.sysNotes) {
				if (n.shownTo(u)) {
					list.add(store.sysNoteJson(n));
				}
				if (r.bool("asRead", false)) {
					u.readSysNotes.add(n.id);
				}
			}
			Collections.reverse(list);
			return Json.obj("sysNotifications", list);
		});
		route("GET", "sys_notification/*", r -> {
			User u = store.user(r);
			String id = r.path.substring("sys_notification/".length());
			for (SysNote n : store.sysNotes) {
				if (n.id.equals(id)) {
					u.readSysNotes.add(id);
					// both generations read the notification from the field "sysNotification"
					return Json.obj("sysNotification", store.sysNoteJson(n));
				}
			}
			throw new ApiError(Main.SHOW_MESSAGE, "notification not found");
		});
		route("POST", "sys_notification/clear", r -> {
			User u = store.user(r);
			store.sysNotes.forEach(n -> u.hiddenSysNotes.add(n.id));
			return Json.obj();
		});
		route("POST", "sys_notification/hidden", r -> {
			User u = store.user(r);
			store.sysNotes.forEach(n -> u.readSysNotes.add(n.id));
			return Json.obj();
		});
		// the stand-in's own API: a system notification (to the user of "phone", or to everyone), a feed promotion and a guidance card
		route("POST", "admin/sys-notification", r -> {
			SysNote n = new SysNote(store.id(), r.need("title"), r.need("content"));
			User to = r.str("phone") == null ? null : store.byPhone(r.str("phone"));
			if (r.str("phone") != null && to == null) {
				throw new ApiError(Main.SHOW_MESSAGE, "user not found");
			}
			n.to = to == null ? null : to.id;
			store.sysNotes.add(n);
			for (String user : n.to == null ? store.users.keySet() : Collections.singleton(n.to)) {
				store.push.send(user, "SYS_NOTIFICATION", "SYS_NOTIFICATION_ID", n.id, "MESSAGE", n.title);
			}
			return store.sysNoteJson(n);
		});
		route("POST", "admin/promotion", r -> {
			ObjectNode p = Json.obj("id", store.id(), "content", r.need("content"), "shareContent", r.str("shareContent"),
					"image", store.image(r.str("image")), "shareImage", store.image(r.str("shareImage")), "reason", r.str("reason"),
					"displayPosition", r.num("displayPosition", 0), "url", r.need("url"), "openInterior", r.bool("openInterior", true),
					"sharePath", r.str("sharePath"), "shareable", r.bool("shareable", false));
			store.promotions.add(p);
			return p;
		});
		route("POST", "admin/guidance", r -> {
			ObjectNode g = Json.obj("id", store.id(), "content", r.need("content"), "briefContent", r.str("briefContent"), "imageUrl", r.str("imageUrl"));
			store.guidances.computeIfAbsent((int) r.num("displayPosition", 0), k -> new ArrayList<ObjectNode>()).add(g);
			return g;
		});
		route("*", "survey", r -> "POST".equals(r.exchange.getRequestMethod()) ? createSurvey(r)
				: Json.obj("survey", store.surveyJson(survey(r.need("id")), store.user(r))));
		route("POST", "survey/vote", r -> {
			User u = store.user(r);
			for (Survey v : store.surveys.values()) {
				if (v.votes.containsKey(r.need("optionId"))) {
					v.votes.values().forEach(set -> set.remove(u.id));
					v.votes.get(r.need("optionId")).add(u.id);
					if (!u.id.equals(v.authorId) && !v.unsubscribed.contains(v.authorId)) {
						surveyNote(v, "a new vote on your poll");
					}
					return Json.obj("survey", store.surveyJson(v, u));
				}
			}
			throw new ApiError(Main.SHOW_MESSAGE, "option not found");
		});
		route("POST", "survey/unsubscribe", r -> {
			survey(r.need("id")).unsubscribed.add(store.user(r).id);
			return Json.obj();
		});
		route("*", "survey/report", r -> report(r, "survey/report"));
	}

	private Secret secret(String id) throws ApiError {
		Secret s = id == null ? null : store.secrets.get(id);
		if (s == null || s.deleted) {
			throw new ApiError(Main.SECRET_DELETED, "this secret has been deleted");
		}
		return s;
	}

	private Comment comment(String id) throws ApiError {
		Comment c = id == null ? null : store.comments.get(id);
		if (c == null || c.removed) {
			throw new ApiError(Main.COMMENT_DELETED, "this comment has been deleted");
		}
		return c;
	}

	private Survey survey(String id) throws ApiError {
		return store.get(store.surveys, id, Main.SHOW_MESSAGE, "poll");
	}

	private Object create(Req r) throws Exception {
		User u = store.user(r);
		String content = r.str("content");
		if ((content == null || content.trim().isEmpty()) && r.file("file") == null) {
			throw new ApiError(Main.SHOW_MESSAGE, "the secret is empty");
		}
		Secret s = new Secret();
		s.id = store.id();
		s.authorId = u.id;
		s.content = content;
		// a text secret shows the background template that the app sends as bid
		s.imageUrl = r.file("file") != null || r.num("bid", 0) <= 0 ? store.fileUrl(r.file("file")) : store.background(r.num("bid", 0));
		s.strangerEnabled = r.bool("strangerEnabled", true);
		s.topic = r.str("guidanceId");
		String type = r.str("type");
		s.circleId = r.str("circleId") != null ? r.str("circleId")
				: "ORGANIZATION".equals(type) ? u.orgId : "CROWD".equals(type) ? u.crowdId : null;
		s.subscribers.add(u.id);
		java.util.regex.Matcher tag = java.util.regex.Pattern.compile("#([^#\\s]+)").matcher(content == null ? "" : content);
		while (tag.find()) {
			s.labels.add(tag.group(1));
		}
		store.secrets.put(s.id, s);
		for (String friend : u.friends) {
			store.push.send(friend, "NEW_FRIEND_SECRET", "SECRET_ID", s.id, "MESSAGE", "A friend posted a new secret");
		}
		return Json.obj("secret", store.secretJson(s, u));
	}

	private Object detail(Req r) throws ApiError {
		User u = store.user(r);
		Secret s = secret(r.need("sid"));
		long floor = r.num("floor", 0);
		// A floor (the comment a notification opens at) starts the page at that comment; -1 reads from the newest back.
		long cursor = floor > 0 ? floor - 1 : floor;
		List<ObjectNode> list = store.commentsJson(s, u, cursor, floor >= 0, null, PAGE);
		boolean below = beyond(s, null, list, cursor, floor >= 0, false), above = beyond(s, null, list, cursor, floor >= 0, true);
		List<ObjectNode> hot = new ArrayList<ObjectNode>();
		for (Comment c : s.comments) {
			if (!c.removed && c.likes.size() >= 3) {
				hot.add(store.commentJson(c, u));
			}
		}
		// Its flags follow the reading order: hasNext tells of comments past the page's end.
		return Json.obj("secret", store.secretJson(s, u), "comments", list, "hotComments", hot, "hasPrev", floor >= 0 ? below : above,
				"hasNext", floor >= 0 ? above : below, "canTransfigure", false, "loginUser", store.secretUser(u, s), "avatarId", u.orgId);
	}

	/** The home feeds: everything the user may see (FRIEND: their friends' and their own), newest first. */
	private Object feeds(Req r, String listName) throws ApiError {
		User u = store.user(r);
		boolean friendsOnly = "FRIEND".equals(r.str("type"));
		String pageMark = r.str("pm");
		List<Object> items = new ArrayList<Object>();
		List<String> ids = new ArrayList<String>(store.secrets.keySet());
		ids.addAll(store.surveys.keySet());
		ids.sort((a, b) -> Long.compare(Long.parseLong(b), Long.parseLong(a)));
		String last = null;
		// while the user has fewer than three friends (a small circle), their friends' secrets stay out, counted as hidden
		boolean small = u.friends.size() < 3;
		long hidden = small ? store.secrets.values().stream().filter(s -> store.visible(s, u) && u.friends.contains(s.authorId)).count() : 0;
		for (String id : ids) {
			if (pageMark != null && Long.parseLong(id) >= Long.parseLong(pageMark)) {
				continue;
			}
			Secret s = store.secrets.get(id);
			if (s != null && store.visible(s, u) && !(small && u.friends.contains(s.authorId))
					&& (!friendsOnly || u.id.equals(s.authorId) || u.friends.contains(s.authorId))) {
				items.add(store.secretJson(s, u));
			} else if (s == null && !friendsOnly) {
				items.add(store.surveyJson(store.surveys.get(id), u));
			} else {
				continue;
			}
			last = id;
			if (items.size() == PAGE) {
				break;
			}
		}
		ObjectNode answer = Json.obj(listName, items, "pageMark", last, "buildingFeed", false, "smallCircle", small,
				"numHide", hidden, "numNewFeeds", pageMark == null ? items.size() : 0, "posToGuidances", pageMark == null ? store.guidances : Json.obj(),
				"promotions", pageMark == null ? store.promotions : Collections.emptyList(), "allData", items.size() < PAGE, "allowConversation", true);
		if (r.bool("chatInfoNeeded", false)) {
			long groups = store.chats.values().stream().filter(c -> "GROUP".equals(c.type)).count();
			Circle org = u.orgId == null ? null : store.circles.get(u.orgId);
			answer.setAll(Json.obj("friendCount", u.friends.size(), "groupChatCount", groups, "groupChatTodayMsgCount", 0,
					"organization", org == null ? null : Json.obj("id", org.id, "name", org.name, "type", org.orgType)));
		}
		return answer;
	}

	private boolean inCircle(Req r, Secret s) {
		String circleId = r.str("circleId");
		if (circleId != null) {
			return circleId.equals(s.circleId);
		}
		Circle c = s.circleId == null ? null : store.circles.get(s.circleId);
		return c != null && (r.str("circleType") == null || r.str("circleType").equals(c.kind))
				&& (r.str("organizationType") == null || r.str("organizationType").equals(c.orgType));
	}

	/** A list paged by time: maxTime pages back, minTime fetches what is newer. */
	private ObjectNode timeline(Req r, Predicate<Secret> filter) throws ApiError {
		User u = store.user(r);
		long maxTime = r.num("maxTime", Long.MAX_VALUE);
		long minTime = r.num("minTime", 0);
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		Long newest = null, oldest = null;
		List<Secret> all = new ArrayList<Secret>(store.secrets.values());
		Collections.reverse(all);
		for (Secret s : all) {
			if (list.size() < PAGE && s.time < maxTime && s.time > minTime && store.visible(s, u) && filter.test(s)) {
				list.add(store.secretJson(s, u));
				newest = newest == null ? s.time : newest;
				oldest = s.time;
			}
		}
		ObjectNode answer = Json.obj("secrets", list, "minTime", oldest, "maxTime", newest, "numNewFeeds", minTime > 0 ? list.size() : 0);
		String circleId = r.str("circleId");
		if (circleId != null && store.circles.containsKey(circleId)) {
			Circle c = store.circles.get(circleId);
			answer.setAll(Json.obj("cirlce", store.circleJson(circleId), "circleDescription", c.description,
					"circleImage", "http://127.0.0.1:" + Main.port + "/app/resources/circle/" + circleId + ".png",
					"labels", hotLabels(circleId), "participationStatus", c.members.contains(u.id) ? "JOINED"
							: u.subscribed.contains(circleId) ? "SUBSCRIBED" : "CAN_SUBSCRIBE"));
		}
		return answer;
	}

	private Object like(Req r, boolean like) throws ApiError {
		User u = store.user(r);
		Secret s = secret(r.need("sid"));
		if (like && s.likes.add(u.id)) {
			s.dislikes.remove(u.id);
			if (!u.id.equals(s.authorId)) {
				store.notifyUser(s.authorId, "SECRET_LIKE", s, null, "Someone liked your secret");
			}
		} else if (!like) {
			s.likes.remove(u.id);
		}
		return Json.obj("likedCounts", s.likes.size());
	}

	private Object likeComment(Req r, boolean like) throws ApiError {
		User u = store.user(r);
		Comment c = comment(r.need("cid"));
		if (like && c.likes.add(u.id)) {
			c.dislikes.remove(u.id);
			if (!u.id.equals(c.authorId)) {
				store.notifyUser(c.authorId, "COMMENT_LIKE", secret(c.secretId), null, "Someone liked your comment");
			}
		} else if (!like) {
			c.likes.remove(u.id);
		}
		return Json.obj("likedCount", c.likes.size());
	}

	private Object blockComment(Req r, boolean block) throws ApiError {
		User u = store.user(r);
		Comment c = comment(r.need("cid"));
		if (!u.id.equals(secret(c.secretId).authorId)) {
			throw new ApiError(Main.SHOW_MESSAGE, "only the secret's author can block a comment");
		}
		c.blocked = block;
		return Json.obj();
	}

	private Object report(Req r, String kind) throws ApiError {
		User u = store.user(r);
		String target = r.str("sid") != null ? r.str("sid") : r.str("cid") != null ? r.str("cid") : r.str("id");
		if ("secret/report".equals(kind) && (target == null || !store.secrets.containsKey(target) || store.secrets.get(target).deleted)) {
			throw new ApiError(1, null);
		}
		store.reports.add(AccountRoutes.report(u, kind, target, r.str("type")));
		if ("secret/report".equals(kind)) {
			store.secrets.get(target).blockedBy.add(u.id);
		}
		return Json.obj();
	}

	private Object comments(Req r) throws ApiError {
		User u = store.user(r);
		Secret s = secret(r.need("sid"));
		long floor = r.num("floor", 0);
		boolean forward = r.bool("forward", true);
		List<ObjectNode> list = store.commentsJson(s, u, floor, forward, r.str("type"), PAGE);
		return Json.obj("comments", list, "hasPrev", beyond(s, r.str("type"), list, floor, forward, false), "hasNext", beyond(s, r.str("type"), list, floor, forward, true));
	}

	/** Whether comments of the type lie above (higher floors) or below the page read from the cursor, as paging needs. */
	private static boolean beyond(Secret s, String type, List<ObjectNode> page, long cursor, boolean forward, boolean above) {
		long lo = page.stream().mapToLong(c -> c.get("floor").asLong()).min().orElse(forward ? cursor + 1 : cursor);
		long hi = page.stream().mapToLong(c -> c.get("floor").asLong()).max().orElse(forward ? cursor : cursor - 1);
		return s.comments.stream().anyMatch(c -> !c.removed && (!"SECRET_AUTHOR".equals(type) || c.authorId.equals(s.authorId))
				&& (above ? c.floor > hi : c.floor < lo));
	}

	private Object createComment(Req r) throws ApiError {
		User u = store.user(r);
		Comment replied = r.str("repliedCommentId") == null ? null : comment(r.str("repliedCommentId"));
		Secret s = secret(replied != null ? replied.secretId : r.need("sid"));
		String content = r.str("content");
		if (content == null || content.trim().isEmpty()) {
			throw new ApiError(Main.SHOW_MESSAGE, "the comment is empty");
		}
		if (content.length() > 500) {
			throw new ApiError(Main.SECRET_COMMENT_TOO_LONG, "the comment is too long");
		}
		Comment c = new Comment();
		c.id = store.id();
		c.secretId = s.id;
		c.authorId = u.id;
		c.content = content;
		c.repliedId = replied == null ? null : replied.id;
		c.avatarId = r.str("avatarId");
		c.anonymous = r.bool("anonymous", true);
		c.floor = s.comments.size() + 1;
		s.comments.add(c);
		store.comments.put(c.id, c);
		for (String follower : new ArrayList<String>(s.subscribers)) {
			if (!u.id.equals(follower) && (replied == null || !follower.equals(replied.authorId))) {
				store.notifyUser(follower, "COMMENT_NEW", s, c, "New comment: " + content);
			}
		}
		s.subscribers.add(u.id);
		if (replied != null && !u.id.equals(replied.authorId)) {
			store.notifyUser(replied.authorId, "COMMENT_REPLIED", s, c, "New reply: " + content);
		}
		return Json.obj("comment", store.commentJson(c, u));
	}

	private Object notifications(Req r) throws ApiError {
		User u = store.user(r);
		List<Note> notes = new ArrayList<Note>(u.notes);
		notes.sort((a, b) -> Long.compare(b.time, a.time));
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (Note n : notes) {
			if (n.secretId == null || (store.secrets.containsKey(n.secretId) && !store.secrets.get(n.secretId).deleted)) {
				list.add(store.noteJson(n, u));
			}
		}
		for (Note n : notes) {
			n.read = true;
		}
		return Json.obj("notifications", list);
	}

	/** The counts of UnreadCountResp, as both generations' pollers read them. */
	private Object unreadCount(Req r) throws ApiError {
		User u = store.user(r);
		long notes = u.notes.stream().filter(n -> !n.read && (n.secretId == null
				|| (store.secrets.containsKey(n.secretId) && !store.secrets.get(n.secretId).deleted))).count();
		long sysNotes = store.sysNotes.stream().filter(n -> n.shownTo(u) && !u.readSysNotes.contains(n.id)).count();
		Map<String, Long> chatCounts = new HashMap<String, Long>(), applicationCounts = new HashMap<String, Long>();
		long chatMsgs = 0, newFriendGroups = 0, newOrgGroups = 0, newCrowdGroups = 0;
		long newSince = System.currentTimeMillis() - 24L * 3600 * 1000;
		for (Store.Chat c : store.chats.values()) {
			if (store.member(c, u) && !c.removedFor.contains(u.id)) {
				long unread = store.unread(c, u);
				(("GROUP_APPLICATION".equals(c.type)) ? applicationCounts : chatCounts).put(c.id, unread);
				chatMsgs += "GROUP_APPLICATION".equals(c.type) ? 0 : unread;
			} else if ("GROUP".equals(c.type) && c.created > newSince) {
				newFriendGroups += u.friends.contains(c.ownerId) ? 1 : 0;
				newOrgGroups += c.circleId != null && c.circleId.equals(u.orgId) ? 1 : 0;
				newCrowdGroups += c.circleId != null && c.circleId.equals(u.crowdId) ? 1 : 0;
			}
		}
		return Json.obj("notification", notes, "friendFeed", 0, "chatPreview", chatMsgs, "sysNotification", sysNotes,
				"organizationFeed", 0, "newFriendGroupChatCount", newFriendGroups, "newOrganizationGroupChatCount", newOrgGroups,
				"newCrowdGroupChatCount", newCrowdGroups, "newJoinableCircleCount", 0,
				"groupApplicationChatIdToUnreadMsgCount", applicationCounts, "chatIdToUnreadMsgCount", chatCounts,
				"userProfileUpdated", false);
	}

	private Object createSurvey(Req r) throws ApiError {
		User u = store.user(r);
		List<Req.Raw> images = r.files.get("images[]");
		if (r.str("content") == null || images == null || images.size() < 2) {
			throw new ApiError(Main.SHOW_MESSAGE, "a poll needs a title and two pictures");
		}
		Survey v = new Survey();
		v.id = store.id();
		v.authorId = u.id;
		v.content = r.str("content");
		v.circleId = r.str("circleId");
		for (Req.Raw image : images) {
			String oid = store.id();
			v.optionIds.add(oid);
			v.optionImages.put(oid, store.fileUrl(image));
			v.votes.put(oid, new java.util.HashSet<String>());
		}
		store.surveys.put(v.id, v);
		return Json.obj("survey", store.surveyJson(v, u));
	}

	private void surveyNote(Survey v, String message) {
		User author = store.users.get(v.authorId);
		Note note = null;
		for (Note n : author.notes) {
			if (v.id.equals(n.surveyId)) {
				note = n;
			}
		}
		if (note == null) {
			note = new Note();
			note.id = store.id();
			note.kind = "SURVEY";
			note.surveyId = v.id;
			author.notes.add(note);
		}
		note.message = message;
		note.read = false;
		note.time = System.currentTimeMillis();
	}

	/** The labels of a circle's secrets, most used first. */
	private List<String> hotLabels(String circleId) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Secret s : store.secrets.values()) {
			if (!s.deleted && (circleId == null || circleId.equals(s.circleId))) {
				s.labels.forEach(l -> counts.merge(l, 1, Integer::sum));
			}
		}
		List<String> labels = new ArrayList<String>(counts.keySet());
		labels.sort((a, b) -> counts.get(b) - counts.get(a));
		return labels.subList(0, Math.min(labels.size(), PAGE));
	}

	/** A circle's secrets with one label, by id: sinceId fetches what is newer, maxId pages back. */
	private Object labelSecrets(Req r) throws ApiError {
		User u = store.user(r);
		String circleId = r.str("circleId");
		String label = r.need("label");
		long sinceId = r.num("sinceId", 0);
		long maxId = r.num("maxId", Long.MAX_VALUE);
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		String newest = null, oldest = null;
		List<Secret> all = new ArrayList<Secret>(store.secrets.values());
		Collections.reverse(all);
		for (Secret s : all) {
			long id = Long.parseLong(s.id);
			if (list.size() < PAGE && id > sinceId && id < maxId && store.visible(s, u) && s.labels.contains(label)
					&& (circleId == null || circleId.equals(s.circleId))) {
				list.add(store.secretJson(s, u));
				newest = newest == null ? s.id : newest;
				oldest = s.id;
			}
		}
		return Json.obj("secrets", list, "maxId", newest, "minId", oldest);
	}

	/** Sends a secret to phone contacts: a chat message to those who use the app, a text message to the others. */
	private Object shareToContacts(Req r) throws Exception {
		User u = store.user(r);
		Secret s = secret(r.need("secretId"));
		int shared = 0;
		for (com.fasterxml.jackson.databind.JsonNode contact : Json.MAPPER.readTree(r.need("contacts"))) {
			String pno = contact.path("pno").asText(null);
			User other = pno == null ? null : store.byPhone(pno);
			if (other == null || other == u) {
				Main.log("text message to " + pno + ": " + s.content);
				continue;
			}
			Store.Chat c = null;
			for (Store.Chat existing : store.chats.values()) {
				if ("ANONYMOUS_LETTER".equals(existing.type) && store.member(existing, u) && store.member(existing, other)) {
					c = existing;
				}
			}
			if (c == null) {
				c = new Store.Chat();
				c.id = store.id();
				c.type = "ANONYMOUS_LETTER";
				c.ownerId = u.id;
				c.members.add(u.id);
				c.members.add(other.id);
				store.chats.put(c.id, c);
			}
			c.remarks.put(u.id, contact.path("remark").asText(null));
			Store.Msg m = store.addMsg(c, u, "secret", null);
			m.refId = s.id;
			c.removedFor.clear();
			store.pushMsg(c, m);
			shared++;
		}
		return Json.obj("sharedCount", shared);
	}
}
