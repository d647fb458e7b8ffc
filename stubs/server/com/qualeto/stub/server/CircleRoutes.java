package com.qualeto.stub.server;

import static com.qualeto.stub.server.Main.route;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.qualeto.stub.server.Main.ApiError;
import com.qualeto.stub.server.Store.Circle;
import com.qualeto.stub.server.Store.User;

/** Circles, organisations and crowds: search, joining, following, applying and validation. */
class CircleRoutes {
	private final Store store;
	private final SecureRandom random = new SecureRandom();

	CircleRoutes(Store store) {
		this.store = store;
	}

	void register() {
		route("GET", "circles", r -> {
			User u = store.user(r);
			Circle category = r.str("categoryId") == null ? null : store.circles.get(r.str("categoryId"));
			List<ObjectNode> list = new ArrayList<ObjectNode>();
			for (Circle c : store.circles.values()) {
				if ("ORGANIZATION".equals(c.kind) && (category == null || category.orgType.equals(c.orgType))) {
					list.add(store.circleJson(c.id));
				}
			}
			return Json.obj("circles", list, "totalCount", list.size(), "displayMore", false, "page", r.num("pm", 0));
		});
		route("GET", "circle/categories", r -> {
			User u = store.user(r);
			List<ObjectNode> list = new ArrayList<ObjectNode>();
			for (Circle c : store.circles.values()) {
				if ("CATEGORY".equals(c.kind)) {
					ObjectNode node = store.circleJson(c.id);
					node.put("joined", c.members.contains(u.id));
					list.add(node);
				}
			}
			return Json.obj("categories", list, "totalCount", list.size());
		});
		route("POST", "circle/category", r -> {
			User u = store.user(r);
			Circle c = circle(r.need("categoryId"));
			if ("JOIN".equals(r.str("action"))) {
				c.members.add(u.id);
			} else {
				c.members.remove(u.id);
			}
			return Json.obj("joined", c.members.contains(u.id));
		});
		route("GET", "circle/search", r -> {
			store.user(r);
			return Json.obj("circles", search(r.str("keyword"), null, null));
		});
		route("*", "organization/search", r -> {
			store.user(r);
			Circle category = r.str("categoryId") == null ? null : store.circles.get(r.str("categoryId"));
			return Json.obj("organizations", search(r.str("keyword"), "ORGANIZATION", category == null ? null : category.orgType));
		});
		route("POST", "organization/apply", r -> {
			User u = store.user(r);
			String name = r.need("name");
			for (Circle c : store.circles.values()) {
				if (name.equalsIgnoreCase(c.name)) {
					throw new ApiError(Main.SHOW_MESSAGE, "this organisation exists already");
				}
			}
			Circle c = store.circle("ORGANIZATION", r.str("type") != null ? r.str("type") : "COMPANY", name);
			if (u.orgId != null) {
				store.circles.get(u.orgId).members.remove(u.id);
			}
			c.members.add(u.id);
			u.orgId = c.id;
			u.orgValidated = false;
			return Json.obj("organization", store.circleJson(c.id), "profile", store.profile(u));
		});
		route("POST", "organization/quit", r -> {
			User u = store.user(r);
			if (u.orgId == null) {
				throw new ApiError(Main.SHOW_MESSAGE, "no organisation to quit");
			}
			store.circles.get(u.orgId).members.remove(u.id);
			u.orgId = null;
			u.orgValidated = false;
			return Json.obj("profile", store.profile(u));
		});
		route("GET", "organization/suggestions", r -> {
			User u = store.user(r);
			List<ObjectNode> list = new ArrayList<ObjectNode>();
			ObjectNode guess = null;
			for (Circle c : store.circles.values()) {
				if ("ORGANIZATION".equals(c.kind)) {
					list.add(store.circleJson(c.id));
					if (guess == null && r.bool("guessNeeded", false) && !c.members.isEmpty()) {
						guess = store.circleJson(c.id);
					}
				}
			}
			return Json.obj("suggestions", list, "guess", guess, "companyCount", count("COMPANY"), "schoolCount", count("SCHOOL"));
		});
		route("GET", "circle/subscription/recommendation", r -> {
			User u = store.user(r);
			List<List<ObjectNode>> groups = new ArrayList<List<ObjectNode>>();
			groups.add(followable(u, false));
			return Json.obj("circles", groups, "industryNames", Collections.singletonList("All"));
		});
		route("GET", "circle/subscription/recommendation/v2", r -> recommended(store.user(r), false));
		route("GET", "circle/joinable/recommendation", r -> recommended(store.user(r), true));
		route("POST", "circle/subscribe", r -> {
			User u = store.user(r);
			u.subscribed.add(circle(r.need("circleId")).id);
			return Json.obj("profile", store.profile(u));
		});
		route("POST", "circle/unsubscribe", r -> {
			User u = store.user(r);
			u.subscribed.remove(circle(r.need("circleId")).id);
			return Json.obj("profile", store.profile(u));
		});
		route("POST", "crowd/apply", r -> {
			User u = store.user(r);
			Circle c = store.circle("CROWD", null, r.need("name"));
			c.description = r.str("reason");
			c.members.add(u.id);
			u.crowdId = c.id;
			return Json.obj("crowd", store.circleJson(c.id));
		});
		route("GET", "circle/splits", r -> {
			User u = store.user(r);
			// the app names the circle by its type: the user's organisation or crowd
			String id = "CROWD".equals(r.str("circle")) ? u.crowdId : store.circles.containsKey(r.str("circle")) ? r.str("circle") : u.orgId;
			Circle c = id == null ? null : store.circles.get(id);
			return Json.obj("circles", c != null && "SPLITED".equals(c.status) ? store.circlesJson(c.splits) : Collections.emptyList());
		});
		// the stand-in's own API: a circle split into the new circles named "name" (one or more), which its members pick from
		route("POST", "admin/circle/split", r -> {
			Circle c = circle(r.need("circleId"));
			for (String name : r.params.getOrDefault("name", Collections.emptyList())) {
				c.splits.add(store.circle(c.kind, c.orgType, name).id);
			}
			c.status = "SPLITED";
			return Json.obj("circles", store.circlesJson(c.splits));
		});
		route("POST", "circle/advice", r -> {
			User u = store.user(r);
			circle(r.need("circleId")).advice.add(u.id + ": " + r.need("advice"));
			return Json.obj();
		});
		route("GET", "organization/validation", r -> {
			store.user(r);
			Circle c = circle(r.need("organizationId"));
			List<String> types = new ArrayList<String>();
			types.add("POSITION");
			if (!c.emailDomains.isEmpty()) {
				types.add("EMAIL");
			}
			types.add("APPEAL");
			return Json.obj("validationTypes", types, "emailDomains", c.emailDomains);
		});
		route("POST", "organization/validation", this::validate);
		route("POST", "organization/validation/email-domain-application", r -> {
			store.user(r);
			Circle c = circle(r.need("organizationId"));
			String domain = r.need("domain").toLowerCase(Locale.ROOT);
			if (!domain.matches("[a-z0-9.-]+\\.[a-z]+")) {
				throw new ApiError(Main.SHOW_MESSAGE, "not a mail domain");
			}
			if (!c.emailDomains.contains(domain)) {
				c.emailDomains.add(domain);
			}
			return Json.obj();
		});
	}

	private Circle circle(String id) throws ApiError {
		return store.get(store.circles, id, Main.SHOW_MESSAGE, "circle");
	}

	private long count(String orgType) {
		return store.circles.values().stream().filter(c -> "ORGANIZATION".equals(c.kind) && orgType.equals(c.orgType)).count();
	}

	private List<ObjectNode> search(String keyword, String kind, String orgType) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		String k = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
		for (Circle c : store.circles.values()) {
			if (!"CATEGORY".equals(c.kind) && (kind == null || kind.equals(c.kind)) && (orgType == null || orgType.equals(c.orgType))
					&& c.name.toLowerCase(Locale.ROOT).contains(k)) {
				list.add(store.circleJson(c.id));
			}
		}
		return list;
	}

	private List<ObjectNode> followable(User u, boolean joinable) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (Circle c : store.circles.values()) {
			// the app shows no city circle as a circle
			boolean fits = joinable ? "CROWD".equals(c.kind) : !"CATEGORY".equals(c.kind) && !"CITY".equals(c.kind);
			if (fits && !c.id.equals(u.orgId)) {
				list.add(store.circleJson(c.id));
			}
		}
		return list;
	}

	private Object recommended(User u, boolean joinable) {
		List<ObjectNode> group = new ArrayList<ObjectNode>();
		for (ObjectNode circle : followable(u, joinable)) {
			String id = circle.get("id").textValue();
			boolean added = joinable ? store.circles.get(id).members.contains(u.id) : u.subscribed.contains(id);
			group.add(Json.obj("circle", circle, "isNew", false, "isAdded", added));
		}
		return Json.obj("industryNames", Collections.singletonList("All"), "circles", Collections.singletonList(group));
	}

	/** Organisation validation: by position (near the others), by mail (a code to the log) and its code. */
	private Object validate(Req r) throws ApiError {
		User u = store.user(r);
		Circle c = circle(r.need("organizationId"));
		String type = r.need("type");
		if ("POSITION".equals(type)) {
			double lon = Double.parseDouble(r.need("lon")), lat = Double.parseDouble(r.need("lat"));
			List<ObjectNode> region = new ArrayList<ObjectNode>();
			boolean near = true;
			for (String m : c.members) {
				User other = store.users.get(m);
				if (other != null && other.orgValidated && (other.lon != 0 || other.lat != 0)) {
					near = Math.hypot(other.lon - lon, other.lat - lat) < 0.05;
					region.add(Json.obj("lon", other.lon, "lat", other.lat));
				}
			}
			if (!near) {
				throw new ApiError(Main.ORG_VALIDATION_BY_LOCATION_FAILED, "you are not near the organisation",
						Json.obj("bd09llRegion", region));
			}
			u.lon = lon;
			u.lat = lat;
			return joinValidated(u, c);
		}
		if (r.str("code") != null) {
			if (!r.str("code").equals(store.codes.get("mail:" + u.id + ":" + c.id))) {
				throw new ApiError(Main.SHOW_MESSAGE, "wrong verification code");
			}
			store.codes.remove("mail:" + u.id + ":" + c.id);
			return joinValidated(u, c);
		}
		String email = r.need("email").toLowerCase(Locale.ROOT);
		String domain = email.substring(email.indexOf('@') + 1);
		if (email.indexOf('@') < 1 || !c.emailDomains.contains(domain)) {
			throw new ApiError(Main.SHOW_MESSAGE, "this mail address is not of " + c.name);
		}
		String code = String.format("%06d", random.nextInt(1000000));
		store.codes.put("mail:" + u.id + ":" + c.id, code);
		Main.log("validation mail to " + email + ": code " + code);
		return Json.obj();
	}

	private Object joinValidated(User u, Circle c) {
		if (u.orgId != null && !u.orgId.equals(c.id)) {
			store.circles.get(u.orgId).members.remove(u.id);
		}
		u.orgId = c.id;
		u.orgValidated = true;
		c.members.add(u.id);
		return Json.obj("profile", store.profile(u));
	}
}
