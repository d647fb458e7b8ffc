package com.qualeto.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the app's server, for this machine only: the server list, the REST API under
 * /app/, the web pages the app opens, WeChat's web API (WebRoutes) and the MQTT pushes (through a
 * local mosquitto). All state lives in memory.
 * Start: java -cp target/classes:$(cat /tmp/cp.txt) com.qualeto.stub.server.Main [httpPort [mqttPort]]
 * The app is pointed at it with the system property mimi.server=http://127.0.0.1:8409/.
 */
public class Main {
	public interface Route {
		Object handle(Req req) throws Exception;
	}

	static final Map<String, Route> routes = new HashMap<String, Route>();
	static PrintWriter logFile;
	static int port;

	public static void main(String[] args) throws Exception {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8409;
		int mqttPort = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
		logFile = new PrintWriter(new FileWriter(System.getProperty("java.io.tmpdir") + "/mimi-stand-in.log", true), true);
		startBroker(mqttPort);
		Store store = new Store(new Push("tcp://127.0.0.1:" + mqttPort));
		new AccountRoutes(store).register();
		new SecretRoutes(store).register();
		new CircleRoutes(store).register();
		new ChatRoutes(store).register();
		new WebRoutes(store).register();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", Main::serve);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		log("stand-in listening on http://127.0.0.1:" + port + "/ (" + routes.size() + " routes), push broker tcp://127.0.0.1:" + mqttPort);
	}

	/** method is GET, POST or * for both (the two generations of the app use either for some paths). */
	static void route(String method, String path, Route route) {
		routes.put(method + " " + path, route);
	}

	static synchronized void log(String line) {
		String stamped = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line;
		System.out.println(stamped);
		if (logFile != null) {
			logFile.println(stamped);
		}
	}

	/** Debian's mosquitto, started here unless a broker already listens on the port. */
	private static void startBroker(int mqttPort) {
		try (Socket probe = new Socket("127.0.0.1", mqttPort)) {
			log("push broker already running on port " + mqttPort);
			return;
		} catch (IOException notRunning) {
			// started below
		}
		final Process broker;
		try {
			// not the JVM's own output: a broker left behind by a JVM that died would hold it open
			broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(mqttPort)).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			log("push broker not started (is Debian's mosquitto installed?): " + e);
			return;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
		for (int i = 0; i < 50; i++) {
			try (Socket probe = new Socket("127.0.0.1", mqttPort)) {
				return;
			} catch (IOException e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
		log("push broker did not come up on port " + mqttPort);
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		if (!path.startsWith("/app/") && !routes.containsKey(exchange.getRequestMethod() + " " + path)) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
			return;
		}
		// the older code asks for "/chat/group/info" too, which makes "app//chat/group/info"; a path
		// outside /app/ (a web page, WeChat's web API) is routed under its whole path
		path = path.startsWith("/app/") ? path.substring("/app/".length()).replaceAll("^/+", "") : path;
		String method = exchange.getRequestMethod();
		String wildcard = path.indexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) + "/*" : path;
		Route route = routes.get(method + " " + path);
		for (String key : new String[] { "* " + path, method + " " + wildcard, "* " + wildcard }) {
			route = route != null ? route : routes.get(key);
		}
		if (route == null) {
			log(method + " /app/" + path + " -> 404");
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
			return;
		}
		Req req = new Req(exchange, path);
		Object body;
		try {
			parseParams(exchange, req);
			Object data;
			synchronized (routes) {
				data = route.handle(req);
			}
			if (data instanceof Req.Raw) {
				Req.Raw raw = (Req.Raw) data;
				send(exchange, 200, raw.type, raw.bytes, req);
				return;
			}
			ObjectNode root = Json.obj("status", 0);
			root.set("data", Json.tree(data));
			body = root;
			log(method + " /app/" + path + " " + req.params.keySet() + " -> 0");
		} catch (ApiError e) {
			if (e.code == NOT_FOUND) {
				log(method + " /app/" + path + " -> 404 " + e.getMessage());
				send(exchange, 404, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8), null);
				return;
			}
			ObjectNode root = Json.obj("status", e.code, "error", Json.obj("code", e.code, "msg", e.getMessage()));
			if (e.data != null) {
				root.set("data", Json.tree(e.data));
			}
			body = root;
			log(method + " /app/" + path + " " + req.params.keySet() + " -> " + e.code + " " + e.getMessage());
		} catch (Exception e) {
			log(method + " /app/" + path + " failed: " + e);
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
			return;
		}
		send(exchange, 200, "application/json;charset=UTF-8", Json.MAPPER.writeValueAsBytes(body), req);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes, Req req) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (req != null && req.setCookie != null) {
			exchange.getResponseHeaders().set("Set-Cookie", req.setCookie);
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Query string, url-encoded form, multipart form or a text body (kept as "body"). */
	private static void parseParams(HttpExchange exchange, Req req) throws IOException {
		parseQuery(exchange.getRequestURI().getRawQuery(), req.params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		if (type == null || body.length == 0) {
			return;
		}
		if (type.startsWith("application/x-www-form-urlencoded")) {
			parseQuery(new String(body, StandardCharsets.UTF_8), req.params);
		} else if (type.startsWith("multipart/form-data")) {
			parseMultipart(body, "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()), req);
		} else {
			req.params.computeIfAbsent("body", k -> new ArrayList<String>()).add(new String(body, StandardCharsets.UTF_8));
		}
	}

	private static void parseQuery(String query, Map<String, List<String>> params) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			params.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Req req) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename=")) {
				java.util.regex.Matcher ct = java.util.regex.Pattern.compile("Content-Type: *([^\r\n]+)").matcher(head);
				req.files.computeIfAbsent(name.group(1), k -> new ArrayList<Req.Raw>())
						.add(new Req.Raw(ct.find() ? ct.group(1) : "application/octet-stream", bytes));
			} else {
				req.params.computeIfAbsent(name.group(1), k -> new ArrayList<String>()).add(new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Thrown by a route: the answer's status and error code, as the app's MobileErrorCode expects. */
	public static class ApiError extends Exception {
		final int code;
		final Object data;

		public ApiError(int code, String msg) {
			this(code, msg, null);
		}

		public ApiError(int code, String msg, Object data) {
			super(msg);
			this.code = code;
			this.data = data;
		}
	}

	// the error codes of MobileErrorCode that the stand-in answers with; 2 is the session-expired status
	static final int SESSION_EXPIRED = 2;
	static final int REGISTER_NEED_VERIFY_CODE = 8;
	static final int PHONE_REGISTERED = 10;
	static final int GROUP_CHAT_LOGIN_USER_KICKED = 14;
	static final int SHOW_MESSAGE = 100;
	static final int SECRET_DELETED = 102;
	static final int CHAT_MESSAGE_BLOCKED_BY_CONVERSER = 103;
	static final int CHAT_MESSAGE_BLOCKED_BY_LOGIN_USER = 104;
	static final int GROUP_CHAT_LOGIN_USER_JOINED = 106;
	static final int GROUP_CHAT_DELETED = 107;
	static final int GENDER_ALREADY_SET = 108;
	static final int NOT_GROUP_CHAT_MEMBER = 110;
	static final int SECRET_COMMENT_TOO_LONG = 112;
	static final int GROUP_NEED_VALIDATE = 113;
	static final int GROUP_APPLICATION_GROUP_FULL = 117;
	static final int CHAT_MESSAGE_BAN = 118;
	static final int ERROR_PASSWORD = 121;
	static final int PHONE_NOT_REGISTERED = 122;
	static final int ORG_VALIDATION_BY_LOCATION_FAILED = 124;
	static final int COMMENT_DELETED = 125;
	// not an error code of the app: the answer is an HTTP 404 (a file the stand-in doesn't hold)
	static final int NOT_FOUND = 404;
}
