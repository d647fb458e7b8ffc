package com.qualeto.stub.server;

import static com.qualeto.stub.server.Main.route;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.qualeto.stub.server.Main.ApiError;
import com.qualeto.stub.server.Store.Circle;
import com.qualeto.stub.server.Store.User;

/** Server list, sign-up and sign-in, profile, settings, push configuration and app config. */
class AccountRoutes {
	private final Store store;
	private final SecureRandom random = new SecureRandom();

	AccountRoutes(Store store) {
		this.store = store;
	}

	void register() {
		// the server list: this stand-in itself
		route("GET", "servers", r -> Json.obj("servers", Collections.singletonList(
				Json.obj("ip", "127.0.0.1", "port", Main.port, "domain", "localhost", "priority", 1))));
		route("GET", "ping", r -> Json.obj());
		route("*", "register/verify_code", this::verifyCode);
		route("*", "register/v2", this::registerUser);
		route("*", "login", this::login);
		route("*", "logout", r -> {
			store.sessions.remove(r.session());
			return Json.obj();
		});
		route("*", "forgot/v2", r -> {
			if (store.byPhone(r.need("pno")) == null) {
				throw new ApiError(Main.PHONE_NOT_REGISTERED, "this phone number is not registered");
			}
			checkCode(r.need("pno"), r.need("code"), false);
			return Json.obj();
		});
		// the older screens ask for a reset code here: a code texted to a registered number
		route("*", "forgot", r -> {
			if (store.byPhone(r.need("pno")) == null) {
				throw new ApiError(Main.PHONE_NOT_REGISTERED, "this phone number is not registered");
			}
			return verifyCode(r);
		});
		route("*", "reset_pwd", r -> {
			User u = store.byPhone(r.need("pno"));
			if (u == null) {
				throw new ApiError(Main.PHONE_NOT_REGISTERED, "this phone number is not registered");
			}
			checkCode(r.need("pno"), r.need("code"), true);
			u.pwd = r.need("pwd");
			return signIn(r, u, false);
		});
		route("*", "change_pwd", r -> {
			User u = store.user(r);
			if (!u.pwd.equals(r.str("opwd"))) {
				throw new ApiError(Main.ERROR_PASSWORD, "wrong password");
			}
			u.pwd = r.need("npwd");
			// both generations store the new session cookie; the old one stays valid for requests in flight
			String token = UUID.randomUUID().toString();
			store.sessions.put(token, u.id);
			r.setCookie = "id=" + token + "; Path=/; HttpOnly";
			return Json.obj();
		});
		route("*", "change-pno", r -> {
			User u = store.user(r);
			if (!u.pwd.equals(r.str("pwd"))) {
				throw new ApiError(Main.ERROR_PASSWORD, "wrong password");
			}
			// the app sends the new number with its region code ("+86..."), the code was sent to the bare number
			String phone = r.need("newPno").replaceFirst("^\\+86", "");
			checkCode(phone, r.need("code"), true);
			User other = store.byPhone(phone);
			if (other != null && !r.bool("deleteNewPnoData", false)) {
				throw new ApiError(Main.PHONE_REGISTERED, "this phone number is registered already");
			}
			if (other != null) {
				store.users.remove(other.id);
			}
			u.phone = phone;
			return Json.obj("pno", phone);
		});
		route("GET", "user/profile", r -> profileResp(store.user(r)));
		route("POST", "user/profile", this::updateProfile);
		route("*", "named/user", this::namedUser);
		route("*", "named/user/sync", this::namedUser);
		route("GET", "settings", r -> {
			User u = store.user(r);
			ObjectNode s = store.settings(u);
			s.set("profile", store.profile(u));
			return s;
		});
		route("POST", "settings", r -> {
			User u = store.user(r);
			for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
				String v = e.getValue().get(0);
				u.settings.put(e.getKey(), "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
			}
			return store.settings(u);
		});
		route("GET", "setting/read_transient_image", r -> {
			User u = store.user(r);
			return Json.obj("transientImageReadEnabled", store.settings(u).get("transientImageReadEnabled"));
		});
		route("*", "android/push/sync", this::pushSync);
		route("POST", "status", r -> {
			store.user(r).settings.put("inBackground", !r.bool("inBackground", true));
			return Json.obj();
		});
		route("POST", "statistics/events", r -> {
			Main.log("events from " + r.str("device_id") + ": " + r.str("events"));
			store.events.add(r.str("device_id") + " " + r.str("events"));
			return Json.obj();
		});
		route("GET", "config", r -> config());
		route("GET", "guidance/newbie", r -> {
			User u = store.user(r);
			List<ObjectNode> guidances = new ArrayList<ObjectNode>();
			store.guidances.values().forEach(guidances::addAll);
			return Json.obj("isDisplay", System.currentTimeMillis() - u.created < 24L * 3600 * 1000, "guidances", guidances);
		});
		// the latest release, from the stand-in's own API: POST admin/release with version, releaseNote, an optional
		// minVersion (older versions must update) and the apk as the multipart file "file" or a path on this machine
		route("POST", "admin/release", r -> {
			Req.Raw apk = r.file("file") != null ? r.file("file")
					: new Req.Raw("application/vnd.android.package-archive", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(r.need("path"))));
			store.release = new String[] { r.need("version"), r.str("releaseNote"), r.str("minVersion"), store.fileUrl(apk) };
			return Json.obj("downloadUrl", store.release[3]);
		});
		route("GET", "android/update/check", r -> {
			String[] release = store.release;
			String v = r.str("v");
			String state = release == null || !olderThan(v, release[0]) ? "NEWEST"
					: release[2] != null && olderThan(v, release[2]) ? "MUST_UPDATE" : "SUPPORT";
			return Json.obj("mobileAppUpdateInfo", Json.obj("versionState", state, "newestVersion", release == null ? v : release[0],
					"releaseNote", release == null ? "" : release[1], "downloadUrl", "NEWEST".equals(state) ? null : release[3]));
		});
		route("GET", "friend/invitation", r -> {
			User u = store.user(r);
			return Json.obj("pno", u.phone, "friendCount", u.friends.size());
		});
		route("POST", "friend/add", r -> {
			User u = store.user(r);
			User friend = r.str("pno") == null ? null : store.byPhone(r.str("pno"));
			if (friend == null) {
				throw new ApiError(Main.PHONE_NOT_REGISTERED, "this phone number is not registered");
			}
			u.friends.add(friend.id);
			friend.friends.add(u.id);
			return Json.obj("friendCount", u.friends.size());
		});
		route("POST", "contacts", r -> {
			User u = store.user(r);
			if (!"PART".equals(r.str("type"))) {
				u.contacts.clear();
			}
			for (com.fasterxml.jackson.databind.JsonNode contact : Json.MAPPER.readTree(r.need("contacts"))) {
				String pno = contact.path("phone").asText("").replaceAll("[^0-9+]", "");
				u.contacts.add(pno);
				User friend = pno.isEmpty() ? null : store.byPhone(pno);
				if (friend != null && friend != u) {
					u.friends.add(friend.id);
					friend.friends.add(u.id);
				}
			}
			return Json.obj("friendCount", u.friends.size());
		});
		route("POST", "feedback", r -> {
			User u = store.user(r);
			String content = r.need("content");
			store.feedback.add(report(u, "feedback", r.str("label"), content));
			Main.log("feedback from " + u.phone + " [" + r.str("label") + "]: " + content);
			return Json.obj();
		});
		route("POST", "invitation/sms", r -> {
			User u = store.user(r);
			Main.log("invitation text message from " + u.phone + " to " + r.list("pns") + ": " + r.str("msg"));
			return Json.obj();
		});
		route("POST", "unlink", r -> {
			User u = store.user(r);
			for (String f : u.friends) {
				store.users.get(f).friends.remove(u.id);
			}
			u.friends.clear();
			return Json.obj();
		});
		route("POST", "weixin/binding", r -> {
			User u = store.user(r);
			u.namedName = r.str("name");
			u.namedAvatar = r.file("avatar") != null ? store.fileUrl(r.file("avatar")) : r.str("avatar");
			return profileResp(u);
		});
		route("*", "appeal/gender", r -> {
			User u = store.user(r);
			// both generations of the app send the asked-for gender as "newGender"
			if (r.str("newGender") == null) {
				return Json.obj("canAppeal", true);
			}
			u.gender = r.str("newGender");
			store.reports.add(report(u, "appeal/gender", u.gender, r.str("reason")));
			return profileResp(u);
		});
		route("*", "appeal/organization", r -> {
			User u = store.user(r);
			// the older app names the organisation "newOrganizationId", the newer "organizationId"
			String target = r.str("newOrganizationId") != null ? r.str("newOrganizationId") : r.str("organizationId");
			if (target == null) {
				return Json.obj("canAppeal", u.appealOrgId == null);
			}
			store.get(store.circles, target, Main.SHOW_MESSAGE, "organization");
			u.appealOrgId = target;
			String image = store.fileUrl(r.file("image"));
			store.reports.add(report(u, "appeal/organization", u.appealOrgId, r.str("reason") + (image == null ? "" : " with " + image)));
			return profileResp(u);
		});
		route("GET", "files/*", r -> store.get(store.files, r.path.substring("files/".length()), Main.NOT_FOUND, "file"));
		route("GET", "resources/background/*", r -> store.get(store.files,
				"background" + r.path.substring("resources/background/".length()).replace(".jpg", ""), Main.NOT_FOUND, "file"));
		// the server's default avatar, which the stand-in names for a group's member without an avatar of their own
		route("GET", "resources/avatar/0.png", r -> Store.picture(java.awt.Color.LIGHT_GRAY));
		// a circle's picture, which its feed shows at the top, where the app keeps it 100dp high: a banner of a colour of its own
		route("GET", "resources/circle/*", r -> Store.picture(java.awt.Color.getHSBColor(Long.parseLong(store.get(store.circles,
				r.path.substring("resources/circle/".length()).replace(".png", ""), Main.NOT_FOUND, "circle").id) % 30 / 30f, 0.5f, 0.7f), 640, 200));
	}

	/** Whether version a (dotted numbers, such as 2.10.1) comes before version b; a missing version comes first. */
	static boolean olderThan(String a, String b) {
		String[] x = a == null ? new String[0] : a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && x[i].matches("\\d+") ? Long.parseLong(x[i]) : 0, q = i < y.length && y[i].matches("\\d+") ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return p < q;
			}
		}
		return false;
	}

	static Store.Report report(User u, String kind, String target, String reason) {
		Store.Report report = new Store.Report();
		report.reporterId = u.id;
		report.kind = kind;
		report.targetId = target;
		report.reason = reason;
		return report;
	}

	/** The code a text message would carry goes to the stand-in's log. */
	private Object verifyCode(Req r) throws ApiError {
		String phone = r.need("pno");
		String code = String.format("%04d", random.nextInt(10000));
		store.codes.put(phone, code);
		Main.log("verification code for " + phone + ": " + code);
		return Json.obj("pno", phone);
	}

	private void checkCode(String phone, String code, boolean consume) throws ApiError {
		if (code == null || !code.equals(store.codes.get(phone))) {
			throw new ApiError(Main.SHOW_MESSAGE, "wrong verification code");
		}
		if (consume) {
			store.codes.remove(phone);
		}
	}

	private Object registerUser(Req r) throws ApiError {
		String phone = r.need("pno");
		String pwd = r.need("pwd");
		if (r.str("code") == null || r.str("code").isEmpty()) {
			throw new ApiError(Main.REGISTER_NEED_VERIFY_CODE, "a verification code is needed");
		}
		checkCode(phone, r.str("code"), false);
		User existing = store.byPhone(phone);
		if (existing != null && !r.bool("af", false)) {
			throw new ApiError(Main.PHONE_REGISTERED, "this phone number is registered already");
		}
		store.codes.remove(phone);
		if (existing != null && r.bool("resetPwd", false)) {
			existing.pwd = pwd;
			return signIn(r, existing, false);
		}
		if (existing != null) {
			store.users.remove(existing.id);
		}
		User u = new User();
		u.id = store.id();
		u.phone = phone;
		u.pwd = pwd;
		u.name = "User" + u.id;
		store.users.put(u.id, u);
		return signIn(r, u, true);
	}

	private Object login(Req r) throws ApiError {
		User u = store.byPhone(r.need("pno"));
		if (u == null) {
			throw new ApiError(Main.PHONE_NOT_REGISTERED, "this phone number is not registered");
		}
		if (!u.pwd.equals(r.str("pwd"))) {
			throw new ApiError(Main.ERROR_PASSWORD, "wrong password");
		}
		return signIn(r, u, false);
	}

	private Object signIn(Req r, User u, boolean newUser) {
		String token = UUID.randomUUID().toString();
		store.sessions.put(token, u.id);
		r.setCookie = "id=" + token + "; Path=/; HttpOnly";
		return Json.obj("profile", store.profile(u), "settings", store.settings(u), "privilege", store.privilege(u),
				"guideSettingOrganization", newUser && u.orgId == null, "guideContactUploadMode", newUser ? 1 : 0);
	}

	ObjectNode profileResp(User u) {
		long companies = store.circles.values().stream().filter(c -> "COMPANY".equals(c.orgType) && "ORGANIZATION".equals(c.kind)).count();
		long schools = store.circles.values().stream().filter(c -> "SCHOOL".equals(c.orgType) && "ORGANIZATION".equals(c.kind)).count();
		return Json.obj("companyCount", companies, "schoolCount", schools, "profile", store.profile(u),
				"privilege", store.privilege(u), "organizationValidated", u.orgValidated);
	}

	private Object updateProfile(Req r) throws ApiError {
		User u = store.user(r);
		if (r.str("organizationId") != null) {
			Circle org = store.get(store.circles, r.str("organizationId"), Main.SHOW_MESSAGE, "organization");
			if (u.orgId != null) {
				store.circles.get(u.orgId).members.remove(u.id);
			}
			u.orgId = org.id;
			u.orgValidated = false;
			org.members.add(u.id);
		}
		if (r.str("crowdId") != null) {
			Circle crowd = store.get(store.circles, r.str("crowdId"), Main.SHOW_MESSAGE, "circle");
			if (u.crowdId != null) {
				store.circles.get(u.crowdId).members.remove(u.id);
			}
			u.crowdId = crowd.id;
			crowd.members.add(u.id);
		}
		if (r.str("gender") != null) {
			if (u.gender != null && !u.gender.equals(r.str("gender"))) {
				throw new ApiError(Main.GENDER_ALREADY_SET, "the gender is set already");
			}
			u.gender = r.str("gender");
		}
		if (r.str("description") != null) {
			u.description = r.str("description");
		}
		return profileResp(u);
	}

	private Object namedUser(Req r) throws ApiError {
		User u = store.user(r);
		if (r.str("nickname") != null) {
			u.namedName = r.str("nickname");
			u.nameTime = System.currentTimeMillis();
		}
		if (r.file("avatar") != null) {
			u.namedAvatar = store.fileUrl(r.file("avatar"));
			u.avatarTime = System.currentTimeMillis();
		}
		return profileResp(u);
	}

	private Object pushSync(Req r) throws ApiError {
		User u = store.user(r);
		if (u.clientId == null) {
			u.clientId = r.str("client_id") != null ? r.str("client_id") : "mimi-" + u.id + "-" + UUID.randomUUID().toString().substring(0, 8);
		}
		return Json.obj("server", store.push.broker, "clientId", u.clientId, "topics", Collections.singletonList(Push.topic(u.id)),
				"userName", u.phone, "password", "");
	}

	private Object config() {
		String share = "http://127.0.0.1:" + Main.port + "/app/";
		List<String> words = new ArrayList<String>();
		words.add("cat");
		words.add("sky");
		return Json.obj("secretSharePrefix", share + "share/secret/", "invitationSharePrefix", share + "ext/friend/invitation",
				"groupChatSharePrefix", share + "share/chat/group/", "promotionSharePrefix", share + "share/promotion/",
				"guidanceSharePrefix", share + "share/guidance/", "friendAddSharePrefix", share + "ext/friend/add/",
				"pollSharePrefix", share + "share/poll/", "circleSharePrefix", share + "share/circle/",
				"invitationFriendTitle", "Join me on Mimi", "invitationShareTitle", "Mimi", "defaultUserProfileAvatarUrl", "drawable://2130837706",
				"imageSearchHotWords", words, "chatGroupIconSearchHotWords", words, "minCommentVisibleScore", -5,
				"minSecretVisibleScore", -5, "friendImpressionQuestions", Collections.emptyList(),
				"defaultKnockQuestions", Collections.emptyList(), "freeSmsInvitationEnabled", true,
				"allContactsInvitationEnabled", true, "mustShareInvitation", false, "redEnvelopeEnabled", false,
				"voiceChatMessageEnabled", true, "guideSettingOrganization", true, "canPublishInCircleWithoutOrganization", true);
	}
}
