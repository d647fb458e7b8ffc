package com.qualeto.stub.server;

import static com.qualeto.stub.server.Main.route;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.qualeto.stub.server.Store.Secret;
import com.qualeto.stub.server.Store.User;

/**
 * The web pages the app opens in its web view (FAQ and privacy, the user's credit, the location and
 * contacts help), and a stand-in for WeChat's web API (the app's setting weixin.api points at it):
 * a code for a sign-in that the WeChat app asked for, exchanged for an access token, which gives the
 * WeChat user's info. The codes and tokens live in memory; each code is good for one exchange.
 */
class WebRoutes {
	private final Store store;
	/** code -> WeChat user's open id, token -> open id, open id -> nickname. */
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> nicknames = new HashMap<String, String>();

	WebRoutes(Store store) {
		this.store = store;
	}

	void register() {
		for (String page : new String[] { "/privacy", "/location", "/contacts" }) {
			route("GET", page, r -> html(page.substring(1), "<p>Mimi help: " + page.substring(1) + "</p>"));
		}
		route("GET", "credit", r -> {
			User u = store.user(r);
			long likes = 0;
			for (Secret s : store.secrets.values()) {
				likes += u.id.equals(s.authorId) && !s.deleted ? s.likes.size() : 0;
			}
			return html("credit", "<p>" + u.name + "</p><p>credit " + likes + "</p>");
		});
		// WeChat's web API answers JSON of its own, with errcode and errmsg on failure
		route("GET", "/connect/oauth2/authorize", r -> {
			String openId = UUID.randomUUID().toString();
			nicknames.put(openId, "WeChat user " + (nicknames.size() + 1));
			String code = UUID.randomUUID().toString();
			codes.put(code, openId);
			return json(Json.obj("code", code, "state", r.str("state")));
		});
		route("GET", "/sns/oauth2/access_token", r -> {
			String openId = r.str("code") == null ? null : codes.remove(r.str("code"));
			if (openId == null || !"authorization_code".equals(r.str("grant_type"))) {
				return json(Json.obj("errcode", 40029, "errmsg", "invalid code"));
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, openId);
			return json(Json.obj("access_token", token, "expires_in", 7200, "refresh_token", UUID.randomUUID().toString(),
					"openid", openId, "scope", "snsapi_userinfo", "unionid", "union-" + openId));
		});
		route("GET", "/sns/userinfo", r -> {
			String openId = r.str("access_token") == null ? null : tokens.get(r.str("access_token"));
			if (openId == null || !openId.equals(r.str("openid"))) {
				return json(Json.obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid"));
			}
			// the head image: a plain colour picture of the stand-in's own
			return json(Json.obj("openid", openId, "nickname", nicknames.get(openId), "sex", 0, "headimgurl", store.background(nicknames.size()),
					"privilege", new String[0], "unionid", "union-" + openId));
		});
	}

	private static Req.Raw html(String title, String body) {
		return new Req.Raw("text/html;charset=UTF-8", ("<html><head><title>" + title + "</title></head><body>" + body
				+ "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static Req.Raw json(Object value) throws Exception {
		return new Req.Raw("application/json;charset=UTF-8", Json.MAPPER.writeValueAsBytes(value));
	}
}
