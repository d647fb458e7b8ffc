/*
 * Sends the app's HTTP calls to the API host chosen by the server switcher and turns replies into
 * JSON, text or bytes. API requests start in addCommonHeaders, which first calls createRequest
 * (unchecked NoInternetException when offline) and then adds a request id, the fixed headers, the
 * session cookie, location and a background flag. They then go through execute, which records
 * stats and, on socket, timeout, SSL or other I/O failure, tells the switcher the URL failed.
 * executeForJson decodes the possibly compressed body, checks the final host, parses it and maps
 * its "status" field onto a return value or one of the nested exceptions. Checked exceptions
 * escape unwrapped through sneakyThrow, and the client, URL cache and header map built in the
 * constructor are shared by every call.
 */
package com.qualeto.android.mimi.models.support;

import android.webkit.MimeTypeMap;

import com.baidu.location.BDLocation;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.mimi.api.NetworkStats;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.app.PinningTrustManager;
import com.qualeto.android.mimi.app.ServerHostnameVerifier;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.util.EventReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.apache.http.util.ByteArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// HTTP 请求相关的辅助类
public class HttpHelper {

	// 未连接互联网
	public static class NoInternetException extends IOException {
		private static final long serialVersionUID = 752159946023801924L;
		/**
		 * This single shared instance is thrown for every offline or host-mismatch case, so its
		 * stack trace points to where the class was initialised, not to where the error happened.
		 */
		public static final NoInternetException NO_INTERNET = new NoInternetException(
				"Unable to connect to the Internet");

		private NoInternetException(String message) {
			super(message);
		}
	}

	// 连接异常（例如 connection timeout）
	public static class ConnectionException extends NoInternetException {
		private static final long serialVersionUID = -7564183205139472996L;

		/**
		 * Private, so only this class creates it, in execute, from a socket or timeout error's
		 * message; as a NoInternetException subclass it is also caught by any handler for the
		 * offline case.
		 */
		private ConnectionException(String message) {
			super(message);
		}
	}

	// 会话过期，根据返回的状态码
	public static class SessionExpiredException extends IOException {
		private static final long serialVersionUID = 5708198564878146725L;
		/**
		 * Thrown by executeForJson when the reply's status is 2; the one shared instance carries
		 * no message.
		 */
		public static final SessionExpiredException INSTANCE = new SessionExpiredException();
	}

	// 服务器返回错误信息，根据错误状态码
	public static class ClientException extends IOException {
		private static final long serialVersionUID = 8220812282980108657L;
		/**
		 * The reply's status code, any value other than 0 or 2, that made executeForJson throw.
		 */
		private final int status;
		/**
		 * The reply's "error" object, with the reply's "data" node copied into it when present.
		 */
		private final JsonNode error;
		/**
		 * The Set-Cookie, X-Upload-All-Contacts and X-App-Config-Version response headers as
		 * collected by executeForJson.
		 */
		private final JsonNode extras;

		public ClientException(int status, JsonNode error, JsonNode extras) {
			this.status = status;
			this.error = error;
			this.extras = extras;
		}

		public int getStatus() {
			return status;
		}

		public JsonNode getError() {
			return error;
		}

		public JsonNode getExtras() {
			return extras;
		}

		@Override
		public String toString() {
			return "ClientException [status=" + status + ", error=" + error + ", extras=" + extras + "]";
		}
	}

	/**
	 * Fixed headers added to every API request; getHeaders returns this same map, so changes to it
	 * reach later requests.
	 */
	private Map<String, String> headers;

	private NetworkStatus networkStatus;
	private ApiErrors mapper;
	/**
	 * Shared by execute and pingHost; postForStatus also calls it directly.
	 */
	private OkHttpClient client;
	private LocationHelper locationHelper;
	/**
	 * Built URLs keyed first by host, then by path plus query string; entries are only ever added,
	 * never removed.
	 */
	private Map<String, HashMap<String, URL>> urlCache;
	/**
	 * Supplies the current API host and is told about each failed URL.
	 */
	private ServerSwitcher hostManager;
	private Logger logger = LoggerFactory.getLogger(HttpHelper.class);

	/**
	 * Reads its collaborators from AppModels, so AppModels must already hold the JSON mapper,
	 * location helper, network status and server switcher when this runs.
	 */
	public HttpHelper(Map<String, String> headers) {
		mapper = AppModels.getInstance().getJsonMapper();
		locationHelper = AppModels.getInstance().getLocationHelper();
		networkStatus = AppModels.getInstance().getNetworkStatus();
		hostManager = AppModels.getInstance().getServerSwitcher();

		this.headers = headers;
		urlCache = new HashMap<String, HashMap<String, URL>>();

		client = new OkHttpClient();
		try {
			// TLS context whose only trust manager is PinningTrustManager; if it cannot be
			// created, construction fails with a RuntimeException.
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new PinningTrustManager() }, new SecureRandom());
			client.setSslSocketFactory(context.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		}

		// Limits the client to HTTP/1.1 and checks hostnames with ServerHostnameVerifier.
		client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
		client.setHostnameVerifier(ServerHostnameVerifier.instance);

		// 20 s to connect and 60 s to read; pingHost sets the same values on its own connection.
		client.setConnectTimeout(20, TimeUnit.SECONDS);
		client.setReadTimeout(60, TimeUnit.SECONDS);
		if (MainApplication.isDevMode()) {
			client.networkInterceptors().add(new com.facebook.stetho.okhttp.StethoInterceptor());
		}
	}

	// 构建 URL 对象
	private URL buildUrl(String host, String path) {
		HashMap<String, URL> urls = urlCache.get(host);
		if (urls == null) {
			urls = new HashMap<String, URL>();
			urlCache.put(host, urls);
		}

		URL url = urls.get(path);
		if (url == null) {
			try {
				StringBuilder builder = new StringBuilder(170).append(host).append("app/")
						.append(path);
				url = new URL(builder.toString());
				urls.put(path, url);
			} catch (IOException e) {
				throw sneakyThrow(e);
			}
		}

		return url;
	}

	private URL apiUrl(String path) {
		// Asks the switcher for its host at call time, so each request picks up the current
		// choice.
		return buildUrl(hostManager.getHost(), path);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	// 增加共用的 HTTP 请求头
	public Request.Builder addCommonHeaders(URL url) {
		// createRequest runs first, so when offline nothing else is built.
		Request.Builder builder = createRequest(url);
		// X-Request-Id
		builder.addHeader("X-Request-Id", UUID.randomUUID().toString());

		// 请求头
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			// Headers are added rather than set, so a key that was already set earlier, such as
			// User-Agent, is sent with two values.
			builder.addHeader(entry.getKey(), entry.getValue().toString());
		}

		// 用户登录信息
		UserService.AppUserInfo userInfo = AppModels.getInstance().getUserService().getAppUserInfo();
		// The cookie is sent only when the user service has one stored.
		if (userInfo != null && userInfo.getCookie() != null) {
			builder.addHeader("Cookie", userInfo.getCookie());
		}

		// 获取位置信息
		BDLocation location = null;
		// Location is read only for a logged-in user after the location prompt has been shown.
		// getLocation can still return null, for example before the location client exists, and
		// then no coordinates are sent.
		if (AppModels.getInstance().getUserService().isLoggedIn()) {
			// 是否预热过
			if (PrePermissionHelper.isLocationPromptShown()) {
				location = locationHelper.getLocation();
			}
		}

		if (location != null) {
			// 将经纬度放到请求头上
			builder.addHeader("X-App-Longitude", String.valueOf(location.getLongitude()));
			builder.addHeader("X-App-Latitude", String.valueOf(location.getLatitude()));
		}

		// 添加后台请求标志
		if (!MainApplication.isInForeground()) {
			// The header value is the string "1".
			builder.addHeader("X-Background-Request", String.valueOf(1));
		}

		return builder;
	}

	// 构建 GET 请求
	private Request.Builder buildGetRequest(String path, Map<String, Object> params) {
		// Path and query are joined before apiUrl, so each distinct query becomes its own URL
		// cache entry; for example, "feed" with {page: 2} gives "feed?page=2".
		StringBuilder builder = new StringBuilder(130).append(path);
		String query = appendQuery(builder, params);
		return addCommonHeaders(apiUrl(query));
	}

	// 创建 HTTP 请求
	private Request.Builder createRequest(URL url) {
		// Every caller of createRequest gets NoInternetException, thrown unchecked, when there is
		// no connected active network.
		if (!networkStatus.isOnline()) {
			throw sneakyThrow(NoInternetException.NO_INTERNET);
		}

		// Asks for gzip or deflate; openResponseStream undoes whichever encoding the server
		// applied.
		Request.Builder request = new Request.Builder().url(url).header("Accept-Encoding", "gzip,deflate");
		// The default User-Agent comes from the http.agent system property; getTextWithUserAgent
		// replaces it.
		String agent = System.getProperty("http.agent");
		request.addHeader("User-Agent", agent);
		return request;
	}

	// GET-JSON，经 path + params 参数得到最终的 URL
	public JsonNode getJson(String path, Map<String, Object> params) {
		// GET to the current API host with the common headers, passed through executeForJson's
		// status handling.
		return executeForJson(buildGetRequest(path, params).build());
	}

	// GET-JSON，实际上最终的 URL
	public JsonNode getJson(String url) {
		try {
			// Uses a new default OkHttpClient rather than the configured one, so this call skips
			// the TLS setup, timeouts, common headers, online check and host-switch handling. The
			// body is parsed with no status check, and JSON that is not an object fails the
			// ObjectNode cast.
			Request.Builder request = new Request.Builder().url(new URL(url));
			Response response = new OkHttpClient().newCall(request.build()).execute();
			InputStream input = null;
			String json;
			try {
				input = openResponseStream(response);
				json = org.apache.commons.io.IOUtils.toString(input, "UTF-8");
			} finally {
				org.apache.commons.io.IOUtils.closeQuietly(input);
			}
			return (ObjectNode) mapper.parse(json);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// GET 指定 URL 中的文本，指定 USER_AGENT
	public String getTextWithUserAgent(String url, String userAgent) {
		try {
			// createRequest performs the online check and sets the default agent but adds none of
			// the common API headers, so no cookie or request id is sent.
			Request.Builder request = createRequest(new URL(url));
			// The default agent is removed first so that only the given one is sent.
			request.removeHeader("User-Agent");
			request.addHeader("User-Agent", userAgent);
			return executeForText(request.build());
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// GET 指定 URL 中的二进制内容，指定 Referer
	public byte[] getBytesWithReferer(String url, String referer) {
		try {
			Request.Builder request = createRequest(new URL(url));
			request.addHeader("Referer", referer);

			InputStream input = null;
			try {
				// Goes through execute, so a failure marks this URL as failed with the host
				// switcher; the whole body is read into memory.
				Response response = execute(request.build());
				input = openResponseStream(response);
				return org.apache.commons.io.IOUtils.toByteArray(input);
			} finally {
				org.apache.commons.io.IOUtils.closeQuietly(input);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public InputStream openResponseStream(Response response) {
		try {
			InputStream input = response.body().byteStream();
			// Chooses a decoder from Content-Encoding: gzip, deflate, or none.
			if ("gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
				return new GZIPInputStream(input);
			} else if ("deflate".equalsIgnoreCase(response.header("Content-Encoding"))) {
				// Inflater(true) reads raw deflate data without a zlib header. InflaterInputStream
				// does not end an Inflater supplied by the caller, so close is overridden to call
				// end and free its native memory.
				return new InflaterInputStream(input, new Inflater(true)) {
					@Override
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							inf.end();
						}
					}
				};
			} else {
				return input;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public Response execute(Request request) throws ConnectionException, SSLException {
		// Catch order matters: SSLException is an IOException and must be caught before the
		// general case. Socket errors and timeouts become ConnectionException, SSL errors are
		// rethrown as they are, and other I/O errors are rethrown unchecked. Each failure first
		// calls onUrlFailed with the URL and reports a NETWORK_ERROR event.
		try {
			Response response = client.newCall(request).execute();
			// Every response that arrives is recorded, whatever its HTTP code.
			NetworkStats.getInstance().recordResponse(response);
			return response;
		} catch (SocketException e) {
			hostManager.onUrlFailed(request.url());
			EventReporter.reportEventWithValue(EventReporter.TrackEvent.NETWORK_ERROR, "HttpHelper SocketException");

			logger.error("IOException  ", e);
			throw new ConnectionException(e.getMessage());
		} catch (SocketTimeoutException e) {
			hostManager.onUrlFailed(request.url());
			EventReporter.reportEventWithValue(EventReporter.TrackEvent.NETWORK_ERROR,
					"HttpHelper SocketTimeoutException");
			logger.error("IOException  ", e);
			throw new ConnectionException(e.getMessage());
		} catch (SSLException e) {
			hostManager.onUrlFailed(request.url());
			EventReporter.reportEventWithValue(EventReporter.TrackEvent.NETWORK_ERROR, "HttpHelper SSLException");
			logger.error("IOException  ", e);
			throw e;
		} catch (IOException e) {
			hostManager.onUrlFailed(request.url());
			EventReporter.reportEventWithValue(EventReporter.TrackEvent.NETWORK_ERROR, "HttpHelper IOException");
			logger.error("IOException  ", e);
			throw sneakyThrow(e);
		}
	}

	public boolean pingHost(String host, boolean switchHostStage) {
		boolean success = false;
		// Returns false when offline, when the request throws or answers with a code other than
		// 200, and, if switchHostStage is set, when the round trip took more than 10000 ms. A 200
		// reply after 12 s gives false with switchHostStage and true without it.
		if (networkStatus.isOnline()) {
			// 已经连接网络
			long start = System.currentTimeMillis();
			HttpURLConnection conn = null;
			try {
				// 访问 {host}app/ping
				URL url = buildUrl(host, "ping");
				// Opened through the shared client, so the TLS trust manager and hostname check
				// apply here too.
				conn = new OkUrlFactory(client).open(url);
				// connect timeout is 20 seconds
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(60000);
				conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
				// GET 请求，请求 URL 为 {host}app/ping
				conn.setRequestMethod("GET");

				conn.connect();
				final int responseCode = conn.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new Exception("Fail to connect to network : " + responseCode);
				}

			} catch (Exception e) {
				// 发生异常错误
				logger.info("Ping " + host + " error!", e);
				return false;
			} finally {
				// The connection is closed in finally, so this also runs on the early false
				// return.
				org.apache.commons.io.IOUtils.close(conn);
			}
			// 应用层增加过慢的判断
			if (switchHostStage && (System.currentTimeMillis() - start > 10000)) {
				return false;
			} else {
				success = true;
			}
		}
		return success;
	}

	public JsonNode postMultipart(String path, Map<String, Object> params) {
		// The boundary is "----" plus the current time in milliseconds as hex; for example, 255 ms
		// would give "----ff".
		String boundary = "----" + Long.toHexString(System.currentTimeMillis());
		// The whole body, file contents included, is built in memory before sending; the buffer
		// starts at 4 KB and grows.
		ByteArrayBuffer body = new ByteArrayBuffer(4 * 1024);
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// Null values are skipped, and each List element becomes its own part under the same
			// name.
			if (value != null) {
				if (value instanceof List) {
					for (Object subValue : (List<?>) value) {
						writePart(key, subValue, body, boundary);
					}
				} else {
					writePart(key, value, body, boundary);
				}
			}
		}

		// Closing delimiter: "--", the boundary, "--" and CRLF after the last part.
		writeString(body, "--");
		writeString(body, boundary);
		writeString(body, "--");
		writeString(body, "\r\n");

		Request.Builder request = addCommonHeaders(apiUrl(path));
		request.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Content-Length is the byte length of the finished buffer.
		request.addHeader("Content-Length", String.valueOf(body.length()));

		MediaType contentType = MediaType.parse("multipart/form-data; boundary=" + boundary);
		RequestBody requestBody = RequestBody.create(contentType, body.toByteArray());
		request.post(requestBody);
		return executeForJson(request.build());
	}

	private void writePart(String name, Object part, ByteArrayBuffer out, String boundary) {
		// Each part opens with "--", the boundary and CRLF. File parts carry the file name and a
		// MIME type looked up from the extension, and a file with no known type throws
		// IOException. Any other value is written through toString.
		try {
			writeString(out, "--");
			writeString(out, boundary);
			writeString(out, "\r\n");

			if (part instanceof File) {
				InputStream input = null;
				try {
					File file = (File) part;
					String filename = file.getName();

					writeString(out, "Content-Disposition: form-data; name=\"");
					writeString(out, name);
					writeString(out, "\"; filename=\"");
					writeString(out, filename);
					writeString(out, "\"");
					writeString(out, "\r\n");

					// "photo.jpg" gives "jpg"; a name with no dot gives an empty extension.
					String filetype = org.apache.commons.lang.StringUtils.substringAfterLast(filename, ".");
					String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filetype);
					if (mimetype == null) {
						throw new IOException("Can not found MIME type for file: " + filename);
					}
					writeString(out, "Content-Type: ");
					writeString(out, mimetype);
					writeString(out, "\r\n");
					writeString(out, "\r\n");

					input = new FileInputStream(file);
					byte[] content = org.apache.commons.io.IOUtils.toByteArray(input);
					out.append(content, 0, content.length);
					writeString(out, "\r\n");
				} finally {
					org.apache.commons.io.IOUtils.closeQuietly(input);
				}
			} else {
				writeString(out, "Content-Disposition: form-data; name=\"");
				writeString(out, name);
				writeString(out, "\"");
				writeString(out, "\r\n");

				writeString(out, "\r\n");
				writeString(out, part.toString());
				writeString(out, "\r\n");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private void writeString(ByteArrayBuffer out, String str) {
		try {
			// UTF-8 is a standard charset on every Java platform, so this catch does not fire in
			// practice.
			byte[] buffer = str.getBytes("UTF-8");
			out.append(buffer, 0, buffer.length);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Params become the url-encoded POST body in the map's iteration order. The builder starts
	 * empty, so appendQuery adds no '?': {a: 1, b: "x y"} gives "a=1&b=x+y".
	 */
	private Request buildFormRequest(String path, Map<String, Object> params) {
		Request.Builder builder = addCommonHeaders(apiUrl(path));

		String contentType = "application/x-www-form-urlencoded";
		builder.addHeader("Content-Type", contentType);

		StringBuilder data = new StringBuilder(80);
		String query = appendQuery(data, params);

		MediaType format = MediaType.parse(contentType);
		RequestBody body = RequestBody.create(format, query);
		builder.post(body);

		return builder.build();
	}

	/**
	 * Params go into the URL query, and data is sent as the UTF-8 plain-text body.
	 */
	private Request buildTextRequest(String path, Map<String, Object> params, String data) {
		StringBuilder builder = new StringBuilder(130).append(path);
		String url = appendQuery(builder, params);
		Request.Builder request = addCommonHeaders(apiUrl(url));

		String contentType = "text/plain;charset=UTF-8";
		request.addHeader("Content-Type", contentType);

		MediaType mediaType = MediaType.parse(contentType);
		RequestBody body = RequestBody.create(mediaType, data);
		request.post(body);

		return request.build();
	}

	public JsonNode postForm(String path, Map<String, Object> params) {
		return executeForJson(buildFormRequest(path, params));
	}

	public JsonNode postText(String path, Map<String, Object> params, String data) {
		return executeForJson(buildTextRequest(path, params, data));
	}

	public int postForStatus(String path, Map<String, Object> params) {
		try {
			Request request = buildFormRequest(path, params);
			// Calls the client directly rather than execute, so nothing is recorded in
			// NetworkStats and a network error is not reported to the host switcher. The body is
			// closed to release the connection, and only the HTTP code, whatever it is, is
			// returned.
			Response response = client.newCall(request).execute();
			int code = response.code();
			response.body().close();
			return code;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private String executeForText(Request request) throws IOException {
		InputStream input = null;
		String text = null;
		try {
			// Host captured before execute is compared with the host that answered after any
			// redirect. A mismatch is reported as no internet.
			String host = request.url().getHost();
			Response response = execute(request);
			input = openResponseStream(response);
			if (!host.equals(response.request().url().getHost())) {
				throw NoInternetException.NO_INTERNET;
			}

			text = org.apache.commons.io.IOUtils.toString(input, "UTF-8");
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(input);
		}

		return text;
	}

	private JsonNode executeForJson(Request request) {
		try {
			Response response = execute(request);
			String json = null;
			InputStream input = null;
			try {
				String host = request.url().getHost();
				input = openResponseStream(response);
				if (!host.equals(response.request().url().getHost())) {
					throw NoInternetException.NO_INTERNET;
				}

				json = org.apache.commons.io.IOUtils.toString(input, "UTF-8");
			} finally {
				org.apache.commons.io.IOUtils.closeQuietly(input);
			}

			// An empty body becomes an ApiServerException that names the URL.
			if (json.length() == 0) {
				throw new ApiErrors.ApiServerException("Empty response received from " + request.url());
			}

			ObjectNode root = (ObjectNode) mapper.parse(json);
			// Three response headers are copied into an "extras" object on the root, which callers
			// receive on success and ClientException also carries.
			ObjectNode extras = JsonNodeFactory.instance.objectNode();
			extras.put("Set-Cookie", response.header("Set-Cookie"));
			extras.put("X-Upload-All-Contacts", response.header("X-Upload-All-Contacts"));
			extras.put("X-App-Config-Version", response.header("X-App-Config-Version"));
			root.set("extras", extras);

			// A reply without "status" becomes an ApiServerException.
			JsonNode statusNode = root.get("status");
			if (statusNode == null) {
				throw new ApiErrors.ApiServerException("Missing status field in the response: " + root);
			}

			int status = statusNode.intValue();
			// Status 0 returns the root. Status 2 throws the shared SessionExpiredException. Any
			// other value throws ClientException with the "error" object, and {"status": 5,
			// "error": {...}, "data": [...]} throws status 5 with data copied into the error.
			switch (status) {
			case 0:
				return root;
			case 2:
				throw SessionExpiredException.INSTANCE;
			default:
				ObjectNode error = (ObjectNode) root.get("error");
				if (root.has("data")) {
					error.put("data", root.get("data"));
				}
				throw new ClientException(status, error, extras);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public <V> V parseField(JsonNode json, Class<V> clazz, String field) {
		// Wraps the class in a TypeReference through ApiErrors.typeOf and defers to the overload
		// below.
		return parseField(json, ApiErrors.typeOf(clazz), field);
	}

	public <V> V parseField(JsonNode json, TypeReference<V> valueTypeRef, String field) {
		try {
			V result = mapper.readField(json, valueTypeRef, field);
			// A null result from readField throws ApiServerException carrying the field name, the
			// target type and the whole JSON.
			if (result == null) {
				throw new ApiErrors.ApiServerException("Fail to parse field: " + field + " to type: "
						+ valueTypeRef.getType() + " from json: " + json);
			}
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private String appendQuery(StringBuilder builder, Map<String, Object> params) {
		// Appends key=value& pairs after whatever the builder already holds, expanding collections
		// into repeated keys and skipping nulls. If anything was added, '?' is inserted at the old
		// end only when that end is past 0, and the trailing '&' is dropped: "list" with {id: [3,
		// 4]} becomes "list?id=3&id=4&" and then "list?id=3&id=4". If nothing was added, the
		// builder's text is returned as it is.
		int position = builder.length();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			Object value = entry.getValue();
			if (value != null) {
				if (value instanceof Collection) {
					for (Object subValue : (Collection<?>) value) {
						appendParam(builder, entry.getKey(), subValue);
					}
				} else {
					appendParam(builder, entry.getKey(), entry.getValue());
				}
			}
		}
		String query = null;
		if (builder.length() > position) {
			if (position > 0) {
				builder.insert(position, '?');
			}
			query = builder.substring(0, builder.length() - 1);
		} else {
			query = builder.toString();
		}

		return query;
	}

	private void appendParam(StringBuilder builder, String key, Object value) {
		try {
			// Only the value is URL-encoded as UTF-8; the key is appended as given.
			builder.append(key + "=" + URLEncoder.encode(value.toString(), "UTF-8") + "&");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	// 原样抛出异常（包括受检异常），不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		// The cast to T is erased at runtime, so the original exception, checked or not, leaves
		// unchanged. The RuntimeException return type is never produced; it only lets callers
		// write "throw sneakyThrow(e)" so the compiler sees the path end.
		throw (T) throwable;
	}

}
