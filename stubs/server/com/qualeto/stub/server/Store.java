package com.qualeto.stub.server;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Everything the stand-in knows, in memory, and the JSON views of it as one user sees them. */
class Store {
	final Push push;
	private long nextId = 1000;

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, String> sessions = new HashMap<String, String>();
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, Secret> secrets = new LinkedHashMap<String, Secret>();
	final Map<String, Comment> comments = new HashMap<String, Comment>();
	final Map<String, Circle> circles = new LinkedHashMap<String, Circle>();
	final Map<String, Chat> chats = new LinkedHashMap<String, Chat>();
	/** The anonymous identities members take in groups, by their own id: {the member's id, its picture}. */
	final Map<String, String[]> anonymous = new HashMap<String, String[]>();
	final Map<String, Survey> surveys = new LinkedHashMap<String, Survey>();
	final Map<String, Req.Raw> files = new HashMap<String, Req.Raw>();
	final List<Report> reports = new ArrayList<Report>();
	final List<SysNote> sysNotes = new ArrayList<SysNote>();
	/** The promotions that the first page of a feed carries, as the app reads them (MobilePromotion). */
	final List<ObjectNode> promotions = new ArrayList<ObjectNode>();
	/** The guidance cards that the first page of the home feed carries, by the position they show at (posToGuidances), as the app
	 * reads them (MobileGuidance); a new user's beginner questions list them all. */
	final Map<Integer, List<ObjectNode>> guidances = new TreeMap<Integer, List<ObjectNode>>();
	final List<Report> feedback = new ArrayList<Report>();
	/** The latest release of the app: {version, releaseNote, minVersion, downloadUrl}, or null. */
	String[] release;
	/** The statistics events reported, as "device_id events" lines. */
	final List<String> events = new ArrayList<String>();

	Store(Push push) {
		this.push = push;
		// circles and organisations users can pick, search and join
		circle("ORGANIZATION", "COMPANY", "Qualeto");
		circle("ORGANIZATION", "COMPANY", "Example Corp");
		circle("ORGANIZATION", "SCHOOL", "Example University");
		circle("CROWD", null, "Photography");
		circle("CROWD", null, "Running");
		circle("CITY", null, "Beijing");
		circle("CATEGORY", "COMPANY", "Internet");
		circle("CATEGORY", "SCHOOL", "Universities");
		sysNotes.add(new SysNote(id(), "Welcome", "Welcome to Mimi."));
	}

	synchronized String id() {
		return String.valueOf(++nextId);
	}

	Circle circle(String kind, String orgType, String name) {
		Circle c = new Circle();
		c.id = id();
		c.kind = kind;
		c.orgType = orgType;
		c.name = name;
		circles.put(c.id, c);
		return c;
	}

	User user(Req req) throws Main.ApiError {
		String token = req.session();
		User user = token == null ? null : users.get(sessions.get(token));
		if (user == null) {
			throw new Main.ApiError(Main.SESSION_EXPIRED, "please sign in");
		}
		return user;
	}

	User byPhone(String phone) {
		for (User u : users.values()) {
			if (phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	String fileUrl(Req.Raw raw) {
		if (raw == null) {
			return null;
		}
		String id = id();
		files.put(id, raw);
		return fileUrl(id);
	}

	private static String fileUrl(String id) {
		return "http://127.0.0.1:" + Main.port + "/app/files/" + id;
	}

	/**
	 * The picture of a text secret's background template (a plain colour of its own: light for the default template 1,
	 * whose text the app draws black, dark for the others), served under the path the app knows as a background's.
	 */
	String background(long bid) throws java.io.IOException {
		String id = "background" + bid;
		if (!files.containsKey(id)) {
			files.put(id, picture(bid == 1 ? new java.awt.Color(0xf4f1ea) : java.awt.Color.getHSBColor(bid % 30 / 30f, 0.5f, 0.45f)));
		}
		return "http://127.0.0.1:" + Main.port + "/app/resources/background/" + bid + ".jpg";
	}

	/** A plain colour picture, 64 pixels square, as PNG. */
	static Req.Raw picture(java.awt.Color colour) throws java.io.IOException {
		return picture(colour, 64, 64);
	}

	static Req.Raw picture(java.awt.Color colour, int width, int height) throws java.io.IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		return new Req.Raw("image/png", png.toByteArray());
	}

	/** The server's default avatar (the app's AppConstants.getDefaultAvatarUrl), which the stand-in serves. */
	static String defaultAvatar() {
		return "http://127.0.0.1:" + Main.port + "/app/resources/avatar/0.png";
	}

	<T> T get(Map<String, T> map, String id, int code, String what) throws Main.ApiError {
		T value = id == null ? null : map.get(id);
		if (value == null) {
			throw new Main.ApiError(code, what + " not found");
		}
		return value;
	}

	// ---------------------------------------------------------------- entities

	static class User {
		String id, phone, pwd, name, avatar, gender, description;
		String orgId, crowdId, appealOrgId;
		boolean orgValidated;
		long created = System.currentTimeMillis(), nameTime, avatarTime;
		final Set<String> subscribed = new LinkedHashSet<String>();
		final Set<String> blocked = new HashSet<String>();
		final Set<String> friends = new HashSet<String>();
		final Map<String, Object> settings = new LinkedHashMap<String, Object>();
		final List<Note> notes = new ArrayList<Note>();
		final Set<String> readSysNotes = new HashSet<String>();
		final Set<String> hiddenSysNotes = new HashSet<String>();
		String clientId, namedName, namedAvatar;
		boolean discoverable;
		double lon, lat;
		String inviteCode, knockQuestion;
		final Set<String> contacts = new HashSet<String>();
	}

	static class Secret {
		String id, authorId, content, imageUrl, circleId, topic;
		long time = System.currentTimeMillis();
		boolean strangerEnabled = true, deleted;
		final Set<String> likes = new HashSet<String>(), dislikes = new HashSet<String>();
		final Set<String> subscribers = new HashSet<String>(), blockedBy = new HashSet<String>();
		final List<Comment> comments = new ArrayList<Comment>();
		final List<String> labels = new ArrayList<String>();
	}

	static class Comment {
		String id, secretId, authorId, content, repliedId, avatarId;
		boolean anonymous = true, removed, blocked;
		int floor;
		long time = System.currentTimeMillis();
		final Set<String> likes = new HashSet<String>(), dislikes = new HashSet<String>();
	}

	static class Circle {
		String id, kind, orgType, name, description, status = "NORMAL";
		final List<String> splits = new ArrayList<String>();
		final Set<String> members = new LinkedHashSet<String>();
		final List<String> emailDomains = new ArrayList<String>();
		final List<String> advice = new ArrayList<String>();
	}

	static class Chat {
		String id, type, ownerId, name, description, icon, password, passwordHint, validationQuestion;
		String circleId, limitedGender, secretId, groupChatId;
		/** A group's single chat: the scoped id (G<group>.<id>) of the row it was started from, the identity chatted to. */
		String scopedUserId;
		boolean validationNeeded, circleLimited, applicationStatusSet;
		String applicationStatus = "PROCESSING";
		long created = System.currentTimeMillis();
		int capacity = 500;
		final List<String> members = new ArrayList<String>();
		final Map<String, String> remarks = new HashMap<String, String>();
		/** The role (senderRole) each member first sent with in a single chat: named (NAMED_USER) or anonymous. */
		final Map<String, String> roles = new HashMap<String, String>();
		final Set<String> blockedBy = new HashSet<String>();
		final Map<String, Boolean> notify = new HashMap<String, Boolean>();
		final Map<String, String> memberStatus = new HashMap<String, String>();
		final Map<String, Long> readUpTo = new HashMap<String, Long>();
		final List<Msg> msgs = new ArrayList<Msg>();
		final List<Ban> bans = new ArrayList<Ban>();
		final Set<String> removedFor = new HashSet<String>();
		/** In a group, each member's current anonymous identity (its id in Store.anonymous) and the transfigurations they made. */
		final Map<String, String> anonymousIds = new HashMap<String, String>();
		final Map<String, Integer> transfigurations = new HashMap<String, Integer>();
	}

	static class Msg {
		String id, chatId, senderId, kind, content, localId, url, refId;
		/** In a group, the id of the anonymous identity it was sent with (or a notice is about); null under the name. */
		String anonymousId;
		long time = System.currentTimeMillis();
		int duration;
		boolean retracted, read;
		final Set<String> likes = new HashSet<String>();
		final Set<String> newLikesSeen = new HashSet<String>();
	}

	static class Ban {
		String id, chatId, userId, reportMsgId, status = "BANED_BY_REPORTS";
		long time = System.currentTimeMillis();
	}

	static class Survey {
		String id, authorId, content, circleId;
		long time = System.currentTimeMillis();
		final List<String> optionIds = new ArrayList<String>();
		final Map<String, String> optionImages = new HashMap<String, String>();
		final Map<String, Set<String>> votes = new HashMap<String, Set<String>>();
		final Set<String> unsubscribed = new HashSet<String>();
	}

	/** A notification in a user's list: something happened on a secret (or survey) they follow. */
	static class Note {
		String id, kind, secretId, surveyId, circleId, message;
		long time = System.currentTimeMillis();
		boolean read;
		int likes, comments, replies;
		final List<String> commentIds = new ArrayList<String>();
	}

	static class SysNote {
		final String id, title, content;
		final long time = System.currentTimeMillis();
		/** The one user it is for, or null for everyone. */
		String to;

		/** Whether the user sees it: it is for them and they haven't hidden it. */
		boolean shownTo(User u) {
			return !u.hiddenSysNotes.contains(id) && (to == null || to.equals(u.id));
		}

		SysNote(String id, String title, String content) {
			this.id = id;
			this.title = title;
			this.content = content;
		}
	}

	static class Report {
		String reporterId, kind, targetId, reason;
		long time = System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- views

	ObjectNode scopedUser(User u, boolean anonymous) {
		if (u == null) {
			return null;
		}
		return Json.obj("id", u.id, "name", anonymous ? "Anonymous" : nameOf(u), "avatar", anonymous ? null : avatarOf(u),
				"anonymous", anonymous, "organizationValidated", u.orgValidated);
	}

	/** The user as a secret ("S" and its id) or a group ("G" and its id) shows them: the id names that scope. */
	ObjectNode scopedUser(User u, boolean anonymous, String scope) {
		ObjectNode node = scopedUser(u, anonymous);
		if (node != null && scope != null) {
			node.put("id", scope + "." + u.id);
			// a group names a member without an avatar of their own with the server's default one (the app's
			// AppConstants.getDefaultAvatarUrl), on the stand-in
			if (scope.startsWith("G") && !anonymous && avatarOf(u) == null) {
				node.put("avatar", defaultAvatar());
			}
		}
		return node;
	}

	/** The member's current anonymous identity in the group; the first has the server's default avatar: the identity part shows only those with one. */
	String anonymousId(Chat c, User u) {
		return c.anonymousIds.computeIfAbsent(u.id, member -> anonymous(u, defaultAvatar()));
	}

	/** A new anonymous identity of the member with this picture; returns its id, which is not the member's. */
	String anonymous(User u, String avatar) {
		String id = id();
		anonymous.put(id, new String[] { u.id, avatar });
		return id;
	}

	/** An anonymous identity in a group, its id scoped to the group ("G" and its id) as the named one is. */
	ObjectNode groupAnonymous(Chat c, String id) {
		String[] a = anonymous.get(id);
		return scopedUser(users.get(a[0]), true).put("id", "G" + c.id + "." + id).put("avatar", a[1]);
	}

	/** A member in the group as a kick or ban of them shows them: the anonymous identity it was about, else the named one. */
	ObjectNode groupMember(Chat c, User u, String anonymousId) {
		return anonymousId != null ? groupAnonymous(c, anonymousId) : scopedUser(u, false, "G" + c.id);
	}

	/** The anonymous identity a scoped id (G<group>.<id>) names, or null when it names the member. */
	String anonymousOf(String scopedId) {
		String id = scopedId.substring(scopedId.indexOf('.') + 1);
		return anonymous.containsKey(id) ? id : null;
	}

	/** The user as a secret shows them to themselves: its author, or as they first commented in it or sent in its chats; without an id
	 * while they have no identity there yet, so the app lets them pick one (the anonymous one with the server's default avatar). */
	ObjectNode secretUser(User u, Secret s) {
		String role = u.id.equals(s.authorId) ? "GROUP_OWNER" : null;
		for (Comment c : s.comments) {
			if (role == null && u.id.equals(c.authorId)) {
				role = c.anonymous ? "ANONYMOUS_USER" : "NAMED_USER";
			}
		}
		for (Chat c : chats.values()) {
			if (role == null && s.id.equals(c.secretId) && c.roles.containsKey(u.id)) {
				role = String.valueOf(c.roles.get(u.id));
			}
		}
		ObjectNode node = scopedUser(u, !"NAMED_USER".equals(role), "S" + s.id);
		if (role == null) {
			node.remove("id");
			node.put("avatar", defaultAvatar());
		}
		return node;
	}

	/** The user of a scoped id (or of a plain one); a group's anonymous identity names its member. */
	User userOf(String scopedId) {
		String id = scopedId.substring(scopedId.indexOf('.') + 1);
		return users.get(anonymous.containsKey(id) ? anonymous.get(id)[0] : id);
	}

	String nameOf(User u) {
		return u.namedName != null ? u.namedName : u.name != null ? u.name : "User" + u.id;
	}

	/** The picture that goes with nameOf: the named identity's while the user has one. */
	String avatarOf(User u) {
		return u.namedName != null ? u.namedAvatar : u.avatar;
	}

	ObjectNode circleJson(String id) {
		Circle c = id == null ? null : circles.get(id);
		if (c == null) {
			return null;
		}
		if ("ORGANIZATION".equals(c.kind)) {
			return Json.typed("MobileOrganizationV2", "id", c.id, "name", c.name, "organizationValidationNeeded", true,
					"type", c.orgType, "status", c.status);
		}
		if ("CATEGORY".equals(c.kind)) {
			return Json.typed("MobileCircleCategory", "id", c.id, "name", c.name, "organizationValidationNeeded", false,
					"mobileOrganizationType", c.orgType);
		}
		return Json.typed("CROWD".equals(c.kind) ? "MobileCrowd" : "MobileCityCircle", "id", c.id, "name", c.name,
				"organizationValidationNeeded", false);
	}

	List<ObjectNode> circlesJson(Iterable<String> ids) {
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		for (String id : ids) {
			if (circles.containsKey(id)) {
				out.add(circleJson(id));
			}
		}
		return out;
	}

	/** A picture at a url: the stored file's width and height (0 when nobody stored it). */
	ObjectNode image(String url) {
		if (url == null) {
			return null;
		}
		Req.Raw raw = files.get(url.substring(url.lastIndexOf('/') + 1));
		try {
			java.awt.image.BufferedImage picture = raw == null ? null : javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(raw.bytes));
			return Json.obj("url", url, "width", picture == null ? 0 : picture.getWidth(), "height", picture == null ? 0 : picture.getHeight());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	ObjectNode profile(User u) {
		Circle org = u.orgId == null ? null : circles.get(u.orgId);
		Circle crowd = u.crowdId == null ? null : circles.get(u.crowdId);
		List<String> joined = new ArrayList<String>();
		for (Circle c : circles.values()) {
			// the organisation has a field of its own
			if (c.members.contains(u.id) && !c.id.equals(u.orgId)) {
				joined.add(c.id);
			}
		}
		return Json.obj("name", nameOf(u), "avatarUrl", avatarOf(u), "gender", u.gender, "description", u.description,
				// a split organisation is SPLITED to its member until they have picked one of its new circles
				"organizationV2", org != null && org.splits.contains(u.crowdId) ? circleJson(u.orgId).put("status", "NORMAL") : circleJson(u.orgId),
				// the app reads the crowd as a MobileCrowd, whichever circle was picked (a split organisation's new circle too)
				"crowd", crowd == null ? null : Json.typed("MobileCrowd", "id", crowd.id, "name", crowd.name, "organizationValidationNeeded", false),
				"organization", org == null ? null : Json.obj("id", org.id, "name", org.name, "type", org.orgType),
				"numFriends", u.friends.size(), "canUpdateOrganizationTime", null, "canUpdateCrowdTime", null,
				"appealingOrganization", u.appealOrgId != null, "subscribedCircles", circlesJson(u.subscribed),
				"joinedCircles", circlesJson(joined),
				"namedUser", u.namedName == null ? null : Json.obj("name", u.namedName, "avatar", u.namedAvatar),
				"canUpdateNicknameTime", u.nameTime == 0 ? null : u.nameTime + 24L * 3600 * 1000,
				"canUpdateAvatarTime", u.avatarTime == 0 ? null : u.avatarTime + 24L * 3600 * 1000,
				"avatarLastUpdateTime", u.avatarTime == 0 ? null : u.avatarTime,
				"nicknameLastUpdateTime", u.nameTime == 0 ? null : u.nameTime,
				"organizationValidated", u.orgValidated);
	}

	ObjectNode privilege(User u) {
		return Json.obj("canCreateSecret", true, "canComment", true, "canCreateGroupChat", true, "canSendChatMessage", true,
				"levelDescription", "Level 1");
	}

	/** The settings object of the login and settings answers: each flag as the user last set it. */
	ObjectNode settings(User u) {
		ObjectNode s = Json.obj("pushEnabled", true, "messagePushEnabled", true, "commentPushEnabled", true,
				"circleSecretPushEnabled", true, "organizationSecretPushEnabled", true, "crowdSecretPushEnabled", true,
				"detailTitlePushEnabled", true, "chatPushSoundEnabled", true, "chatPushVibrationEnabled", true,
				"notifyGroupChatApplication", true, "genderSetted", u.gender != null, "nearbyEnabled", u.discoverable,
				"transientImageReadEnabled", true);
		for (Map.Entry<String, Object> e : u.settings.entrySet()) {
			s.set(e.getKey(), Json.tree(e.getValue()));
		}
		return s;
	}

	boolean visible(Secret s, User viewer) {
		if (s.deleted || s.blockedBy.contains(viewer.id)) {
			return false;
		}
		Circle c = s.circleId == null ? null : circles.get(s.circleId);
		return c == null || !"ORGANIZATION".equals(c.kind) || c.members.contains(viewer.id)
				|| viewer.id.equals(s.authorId) || s.circleId.equals(viewer.orgId);
	}

	ObjectNode secretJson(Secret s, User viewer) {
		long visibleComments = s.comments.stream().filter(c -> !c.removed).count();
		boolean author = viewer.id.equals(s.authorId);
		User a = users.get(s.authorId);
		// a text secret's background template is no picture of its own
		ObjectNode picture = s.imageUrl == null || s.imageUrl.contains("/app/resources/background/") ? null : image(s.imageUrl);
		return Json.typed("MobileSecret", "id", s.id, "content", s.content, "imageUrl", s.imageUrl, "image", picture,
				"thumbnail", picture, "source", s.circleId == null ? "friend" : circles.get(s.circleId).name,
				"likedCounts", s.likes.size(), "commentCounts", visibleComments, "likedByCurUser", s.likes.contains(viewer.id),
				"canComment", true, "isAuthor", author, "subscribed", s.subscribers.contains(viewer.id),
				"allowConversation", s.strangerEnabled, "remainTimeInMs", null, "totalTimeInMs", 0,
				"mobileFeedDisplayReason", s.circleId == null ? "NEARBY" : "CIRCLE", "strangerEnabled", s.strangerEnabled,
				"circle", circleJson(s.circleId), "authorOrg", a == null ? null : circleJson(a.orgId),
				"isFromFriend", a != null && a.friends.contains(viewer.id), "canTransfigure", false,
				"dislikedCounts", s.dislikes.size(), "dislikedByCurUser", s.dislikes.contains(viewer.id),
				"labels", s.labels, "authorScopedUser", scopedUser(a, true, "S" + s.id), "foldReason", null, "distance", null);
	}

	ObjectNode commentJson(Comment c, User viewer) {
		Secret s = secrets.get(c.secretId);
		User a = users.get(c.authorId);
		Comment replied = c.repliedId == null ? null : comments.get(c.repliedId);
		List<ObjectNode> replies = new ArrayList<ObjectNode>();
		for (Comment other : s.comments) {
			if (!other.removed && c.id.equals(other.repliedId)) {
				replies.add(Json.obj("id", other.id, "content", other.content, "scopedUser", scopedUser(users.get(other.authorId), other.anonymous, "S" + s.id),
						"commentTime", other.time, "floor", other.floor));
			}
		}
		ObjectNode scoped = scopedUser(a, c.anonymous, "S" + s.id);
		return Json.obj("id", c.id, "content", c.content, "scopedUser", scoped, "name", scoped.get("name"), "avatar", scoped.get("avatar"),
				"commentTime", c.time, "floor", c.floor, "likedCount", c.likes.size(), "likedByCurUser", c.likes.contains(viewer.id),
				"isSecretAuthor", c.authorId.equals(s.authorId), "canDelete", viewer.id.equals(c.authorId) || viewer.id.equals(s.authorId),
				"allowConversation", !viewer.id.equals(c.authorId), "isHot", c.likes.size() >= 3, "isBlocked", c.blocked,
				"isFromCircle", s.circleId != null, "source", null, "dislikedCount", c.dislikes.size(),
				"dislikedByCurUser", c.dislikes.contains(viewer.id), "foldReason", null,
				"repliedScopedUser", replied == null ? null : scopedUser(users.get(replied.authorId), replied.anonymous, "S" + s.id),
				"replyCount", replies.size(), "replies", replies);
	}

	List<ObjectNode> commentsJson(Secret s, User viewer, long floor, boolean forward, String type, int max) {
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : s.comments) {
			if (!c.removed && (!"SECRET_AUTHOR".equals(type) || c.authorId.equals(s.authorId))) {
				list.add(c);
			}
		}
		if (!forward || floor < 0) {
			java.util.Collections.reverse(list);
		}
		for (Comment c : list) {
			boolean after = floor <= 0 || (forward ? c.floor > floor : c.floor < floor);
			if (after && out.size() < max) {
				out.add(commentJson(c, viewer));
			}
		}
		return out;
	}

	ObjectNode surveyJson(Survey v, User viewer) {
		List<ObjectNode> options = new ArrayList<ObjectNode>();
		for (String oid : v.optionIds) {
			options.add(Json.obj("id", oid, "image", image(v.optionImages.get(oid)), "voteCount", v.votes.get(oid).size(),
					"votedByLoginUser", v.votes.get(oid).contains(viewer.id)));
		}
		User a = users.get(v.authorId);
		return Json.typed("MobileSurvey", "id", v.id, "content", v.content, "circle", circleJson(v.circleId),
				"authorOrg", a == null ? null : circleJson(a.orgId), "options", options);
	}

	// chats

	boolean member(Chat c, User u) {
		return c.members.contains(u.id);
	}

	String converserOf(Chat c, User viewer) {
		for (String m : c.members) {
			if (!m.equals(viewer.id)) {
				return m;
			}
		}
		return viewer.id;
	}

	ObjectNode chatJson(Chat c, User viewer) {
		if ("GROUP".equals(c.type)) {
			long today = System.currentTimeMillis() - 24L * 3600 * 1000;
			return Json.typed("MobileGroupChat", "chatId", c.id, "name", c.name, "description", c.description, "icon", c.icon,
					"password", viewer.id.equals(c.ownerId) ? c.password : null, "passwordHint", c.passwordHint,
					"needPassword", c.password != null && !c.password.isEmpty(), "isOwner", viewer.id.equals(c.ownerId),
					"memberCount", c.members.size(), "capacity", c.capacity, "notifyNewMessage", c.notify.get(viewer.id),
					"status", member(c, viewer) ? "JOINED" : c.memberStatus.getOrDefault(viewer.id, "NOTJOINED"),
					"user", scopedUser(viewer, false, "G" + c.id), "memberFromCircleCount", 0, "isOwnerFromCircle", false,
					"isNewGroupChat", System.currentTimeMillis() - c.created < 24L * 3600 * 1000, "creationTime", c.created,
					"todayMsgCount", c.msgs.stream().filter(m -> m.time > today).count(), "limitedGender", c.limitedGender,
					"allBlocked", false, "validationNeeded", c.validationNeeded, "validationQuestion", c.validationQuestion,
					"circleLimited", c.circleLimited, "circle", circleJson(c.circleId));
		}
		if ("GROUP_APPLICATION".equals(c.type)) {
			Chat group = chats.get(c.groupChatId);
			return Json.typed("MobileGroupApplicationChat", "chatId", c.id, "applicationStatus", c.applicationStatus,
					"isGroupOwner", viewer.id.equals(group.ownerId), "converser", scopedUser(users.get(converserOf(c, viewer)), false),
					"groupChatId", group.id, "groupName", group.name, "groupValidationQuestion", group.validationQuestion);
		}
		String other = converserOf(c, viewer);
		// a group's single chat shows the one who started it the identity they chatted to: the row's, anonymous or named
		ObjectNode converser = c.scopedUserId == null || !viewer.id.equals(c.ownerId) ? scopedUser(users.get(other), !"NAMED_USER".equals(c.roles.get(other)))
				: groupMember(chats.get(c.groupChatId), users.get(other), anonymousOf(c.scopedUserId));
		ObjectNode single = Json.obj("chatId", c.id, "remark", c.remarks.get(viewer.id),
				"blockedByConverser", c.blockedBy.contains(other), "blockedByLoginUser", c.blockedBy.contains(viewer.id),
				"remainTimeInMs", null, "totalTimeInMs", 0, "converser", converser);
		ObjectNode typed;
		if ("SECRET".equals(c.type)) {
			Secret s = secrets.get(c.secretId);
			typed = Json.typed("MobileSecretChat", "secretId", c.secretId, "secretContent", s == null ? null : s.content,
					"secretImageUrl", s == null ? null : s.imageUrl, "allBlocked", false,
					"isSecretOwner", s != null && viewer.id.equals(s.authorId));
		} else if ("GROUP_SINGLE".equals(c.type)) {
			Chat group = chats.get(c.groupChatId);
			typed = Json.typed("MobileGroupSingleChat", "groupChat", group == null ? null : chatJson(group, viewer), "allBlocked", false);
		} else if ("FRIEND_REG".equals(c.type) || "FRIEND_IMPRESSION".equals(c.type)) {
			// a new friend's chat, a friend's impression chat: the two fields name the same flag
			typed = Json.typed("FRIEND_REG".equals(c.type) ? "MobileFriendRegChat" : "MobileFriendImpressionChat",
					"startByLoginUser", viewer.id.equals(c.ownerId), "startedByLoginUser", viewer.id.equals(c.ownerId));
		} else if ("NEARBY".equals(c.type)) {
			User u = users.get(other);
			typed = Json.typed("MobileNearbyChat", "nearbyConverser", nearbyUser(u, viewer), "nearbyDiscoverable", viewer.discoverable,
					"startedByLoginUser", viewer.id.equals(c.ownerId), "knockAccepted", !c.msgs.isEmpty());
		} else {
			typed = Json.typed("SECRET_INVITATION".equals(c.type) ? "MobileSecretInvitationChat" : "MobileAnonymousLetterChat",
					"startedByLoginUser", viewer.id.equals(c.ownerId));
		}
		typed.setAll(single);
		return typed;
	}

	ObjectNode nearbyUser(User u, User viewer) {
		double d = Math.hypot(u.lon - viewer.lon, u.lat - viewer.lat) * 111;
		return Json.obj("id", u.id, "gender", u.gender, "description", u.description, "lastActiveTime", u.created,
				"distance", String.format("%.1fkm", d), "knockNeeded", u.knockQuestion != null, "knockQuestion", u.knockQuestion);
	}

	ObjectNode msgJson(Msg m, User viewer) {
		Chat chat = chats.get(m.chatId);
		User sender = users.get(m.senderId);
		String scope = chat != null && "GROUP".equals(chat.type) ? "G" + chat.id : null;
		// a group's message shows under the identity it was sent with (as the chat's detail gives it), a single chat's under the first one
		boolean anonymous = scope != null ? m.anonymousId != null : chat != null && !"NAMED_USER".equals(chat.roles.get(m.senderId));
		ObjectNode user = Json.obj("user", scope != null ? groupMember(chat, sender, m.anonymousId) : scopedUser(sender, anonymous),
				"fromLoginUser", viewer.id.equals(m.senderId),
				"localId", m.localId, "likedCount", m.likes.size(), "likedByCurUser", m.likes.contains(viewer.id), "vip", false);
		ObjectNode node;
		switch (m.kind) {
		case "image":
			node = Json.typed("MobileChatImageMessage", "image", image(m.url), "thumbnail", image(m.url));
			break;
		case "transient":
			node = Json.typed("MobileChatTransientImageMessage", "image", image(m.url), "thumbnail", image(m.url), "read", m.read);
			break;
		case "voice":
			node = Json.typed("MobileChatVoiceMessage", "voice", Json.obj("id", m.id, "url", m.url, "duration", m.duration));
			break;
		case "secret":
			Secret s = secrets.get(m.refId);
			node = Json.typed("MobileChatSecretMessage", "secretId", m.refId, "secretContent", s == null ? null : s.content,
					"secretImageUrl", s == null ? null : s.imageUrl);
			break;
		case "groupchat":
			Chat g = chats.get(m.refId);
			node = Json.typed("MobileChatGroupChatMessage", "groupChatId", m.refId, "groupChatName", g == null ? null : g.name,
					"groupChatDescription", g == null ? null : g.description, "imageUrl", g == null ? null : g.icon);
			break;
		case "summons":
			node = Json.typed("MobileChatSummonsMessage", "content", m.content);
			break;
		case "member":
			return Json.typed("MobileChatGroupMemberMessage", "id", m.id, "time", m.time, "member", groupMember(chat, sender, m.anonymousId),
					"status", m.content, "kickedReason", null, "removedMemberCount", null);
		case "sys":
			return Json.typed("MobileChatSysMessage", "id", m.id, "time", m.time, "content", m.content);
		case "application":
			return Json.typed("MobileChatGroupApplicationStatusMessage", "id", m.id, "time", m.time, "status", m.refId, "content", m.content);
		case "ban":
			return Json.typed("MobileGroupChatMemberBanMessage", "id", m.id, "time", m.time, "banId", m.refId, "status", m.content,
					"member", groupMember(chat, sender, m.anonymousId), "memberIsLoginUser", viewer.id.equals(m.senderId), "canShowBanDetail", true);
		default:
			node = Json.typed("MobileChatTextMessage", "content", m.content);
		}
		if (m.retracted) {
			return Json.typed("MobileChatSysRetractedMessage", "id", m.id, "time", m.time, "sender", scopedUser(sender, anonymous),
					"senderIsLoginUser", viewer.id.equals(m.senderId));
		}
		node.put("id", m.id);
		node.put("time", m.time);
		node.setAll(user);
		return node;
	}

	List<ObjectNode> msgsJson(List<Msg> msgs, User viewer) {
		List<ObjectNode> out = new ArrayList<ObjectNode>();
		for (Msg m : msgs) {
			out.add(msgJson(m, viewer));
		}
		return out;
	}

	long unread(Chat c, User u) {
		long upTo = c.readUpTo.getOrDefault(u.id, 0L);
		return c.msgs.stream().filter(m -> Long.parseLong(m.id) > upTo && !u.id.equals(m.senderId)).count();
	}

	ObjectNode previewJson(Chat c, User viewer) {
		Msg last = c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
		List<Msg> latest = c.msgs.subList(Math.max(0, c.msgs.size() - 20), c.msgs.size());
		ObjectNode preview = Json.typed("GROUP_APPLICATION".equals(c.type) ? "MobileGroupApplicationPreview" : "MobileChatPreview",
				"unreadMsgCount", unread(c, viewer), "orderTime", last == null ? c.created : last.time, "chat", chatJson(c, viewer),
				"lastMessage", last == null ? null : msgJson(last, viewer), "latestMessages", msgsJson(latest, viewer),
				"allData", c.msgs.size() <= 20);
		if ("GROUP_APPLICATION".equals(c.type)) {
			preview.put("notifyNewMessage", !Boolean.FALSE.equals(viewer.settings.get("notifyGroupChatApplication")));
		}
		return preview;
	}

	Msg addMsg(Chat c, User sender, String kind, String content) {
		Msg m = new Msg();
		m.id = id();
		m.chatId = c.id;
		m.senderId = sender == null ? null : sender.id;
		m.kind = kind;
		m.content = content;
		c.msgs.add(m);
		if (sender != null) {
			c.readUpTo.put(sender.id, Long.parseLong(m.id));
		}
		return m;
	}

	/** Bans the sender of the message in the group, as three reports of it do; returns the ban's message in the chat. */
	Msg ban(Chat c, Msg m) {
		Ban b = new Ban();
		b.id = id();
		b.chatId = c.id;
		b.userId = m.senderId;
		b.reportMsgId = m.id;
		c.bans.add(b);
		Msg note = addMsg(c, users.get(m.senderId), "ban", b.status);
		note.refId = b.id;
		note.anonymousId = m.anonymousId;
		return note;
	}

	/** Pushes a new chat message to every other member, as push/MessageReceiver expects it. */
	void pushMsg(Chat c, Msg m) {
		for (String member : c.members) {
			if (!member.equals(m.senderId) && !c.blockedBy.contains(member)) {
				push.send(member, "CONVERSATION_MESSAGE", "CID", c.id, "CHAT_TYPE", c.type,
						"MESSAGE", m.content == null ? "[" + m.kind + "]" : m.content,
						"NOTIFY", c.notify.getOrDefault(member, Boolean.TRUE));
			}
		}
	}

	/** Records a notification for a user about a secret and pushes it. */
	void notifyUser(String userId, String type, Secret s, Comment c, String message) {
		User u = users.get(userId);
		if (u == null) {
			return;
		}
		Note note = null;
		for (Note n : u.notes) {
			if (s.id.equals(n.secretId)) {
				note = n;
			}
		}
		if (note == null) {
			note = new Note();
			note.id = id();
			note.kind = "SECRET";
			note.secretId = s.id;
			u.notes.add(note);
		}
		note.read = false;
		note.time = System.currentTimeMillis();
		if (c == null) {
			note.likes++;
		} else {
			if (c.repliedId != null) {
				note.replies++;
			} else {
				note.comments++;
			}
			note.commentIds.add(c.id);
		}
		push.send(userId, type, "SECRET_ID", s.id, "COMMENT_ID", c == null ? null : c.id, "MESSAGE", message);
	}

	ObjectNode noteJson(Note n, User viewer) {
		if ("SURVEY".equals(n.kind)) {
			Survey v = surveys.get(n.surveyId);
			List<ObjectNode> images = new ArrayList<ObjectNode>();
			for (String oid : v.optionIds) {
				images.add(image(v.optionImages.get(oid)));
			}
			return Json.typed("MobileSurveyNotification", "read", n.read, "surveyId", v.id, "content", v.content,
					"images", images, "message", n.message);
		}
		if ("CIRCLE".equals(n.kind)) {
			return Json.typed("MobileCircleChangeNotification", "read", n.read, "circleId", n.circleId,
					"messages", java.util.Collections.singletonList(n.message));
		}
		Secret s = secrets.get(n.secretId);
		List<ObjectNode> newComments = new ArrayList<ObjectNode>();
		for (String cid : n.commentIds) {
			Comment c = comments.get(cid);
			if (c != null && !c.removed) {
				newComments.add(commentJson(c, viewer));
			}
		}
		return Json.typed("MobileSecretNotification", "read", n.read, "secretId", s.id, "content", s.content,
				"imageUrl", s.imageUrl, "aboutLike", n.likes > 0, "aboutComment", n.comments + n.replies > 0,
				"numAboutLike", n.likes, "numAboutComment", n.comments, "numAboutReply", n.replies,
				"subscribed", s.subscribers.contains(viewer.id), "newComments", newComments,
				"loginScopedUser", scopedUser(viewer, true, "S" + s.id));
	}

	ObjectNode sysNoteJson(SysNote n) {
		return Json.obj("id", n.id, "title", n.title, "content", n.content, "creationTime", n.time);
	}
}
