package com.qualeto.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One request: its parameters, uploaded files and the session's user. */
public class Req {
	final HttpExchange exchange;
	final String path;
	final Map<String, List<String>> params = new HashMap<String, List<String>>();
	final Map<String, List<Raw>> files = new HashMap<String, List<Raw>>();
	String setCookie;

	Req(HttpExchange exchange, String path) {
		this.exchange = exchange;
		this.path = path;
	}

	String str(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	String need(String name) throws Main.ApiError {
		String value = str(name);
		if (value == null || value.trim().isEmpty()) {
			throw new Main.ApiError(Main.SHOW_MESSAGE, "missing " + name);
		}
		return value;
	}

	boolean bool(String name, boolean def) {
		String value = str(name);
		return value == null ? def : Boolean.parseBoolean(value) || "1".equals(value);
	}

	long num(String name, long def) {
		String value = str(name);
		try {
			return value == null || value.isEmpty() ? def : (long) Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Every value of a name, also when the app sent them joined with commas (name[]=a,b). */
	List<String> list(String name) {
		List<String> out = new ArrayList<String>();
		List<String> values = params.get(name);
		if (values != null) {
			for (String value : values) {
				for (String part : value.split(",")) {
					if (!part.trim().isEmpty()) {
						out.add(part.trim());
					}
				}
			}
		}
		return out;
	}

	Raw file(String name) {
		List<Raw> list = files.get(name);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/** The session token the app sends back in its Cookie header (UserService keeps only the "id" cookie). */
	String session() {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null) {
			return null;
		}
		for (String part : cookie.split(";")) {
			part = part.trim();
			if (part.startsWith("id=")) {
				return part.substring(3);
			}
		}
		return null;
	}

	/** A file body (an uploaded image or voice) answered as it is. */
	static class Raw {
		final String type;
		final byte[] bytes;

		Raw(String type, byte[] bytes) {
			this.type = type;
			this.bytes = bytes;
		}
	}
}
