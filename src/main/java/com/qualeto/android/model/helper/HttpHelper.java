/*
 * Sends HTTP requests to the app server over one OkHttp client and turns the JSON replies into
 * Jackson nodes. Callers use get, post, multipartPost or postNoResponse. Each call builds a URL
 * from the current host through a per-host cache and opens a connection that fails fast when
 * offline. It then adds the request id, extra headers, cookie and location, writes any body, and
 * reads and decompresses the reply. getResponse checks the reply's status field and throws for
 * non-zero codes, while reads and writes report success or network failure for the URL back to
 * HostHelper. setExtraHeaders must be called before any app connection is made, since
 * createAppConnection iterates that map.
 */
package com.qualeto.android.model.helper;

import android.webkit.MimeTypeMap;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Protocol;
import com.qualeto.android.mimi.app.PinningTrustManager;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.util.ByteArrayBuffer;

public class HttpHelper {
    /**
     * Top-level JSON field whose integer value decides the outcome in getResponse: 0 is success, 2
     * is an authentication failure and anything else becomes a ClientException.
     */
    private static final String RESPONSE_FIELD_NAME_STATUS = "status";

    /**
     * Field handed to ClientException as its error node when the status is neither 0 nor 2.
     */
    private static final String RESPONSE_FIELD_NAME_ERROR = "error";

    /**
     * Key under which getResponse attaches an object holding the three tracked response headers,
     * both on successful nodes and inside ClientException.
     */
    public static final String RESPONSE_FIELD_NAME_EXTRAS = "extras";

    /**
     * Also used as the key inside the extras object, so callers read the server's cookie from
     * extras rather than from the connection.
     */
    public static final String HEADER_FIELD_NAME_COOKIE = "Set-Cookie";

    public static final String HEADER_FIELD_NAME_UPLOAD_ALL_CONTACTS = "X-Upload-All-Contacts";

    public static final String HEADER_FIELD_NAME_APP_CONFIG_VERSION = "X-App-Config-Version";

    /**
     * Thrown for status 2; one shared instance is thrown each time, so its stack trace shows where
     * the class was initialised, not where the failure happened.
     */
    public static class AuthenticationException extends IOException {
        private static final long serialVersionUID = 5708198564878146725L;

        public static final AuthenticationException INSTANCE = new AuthenticationException();
    }

    /**
     * Base type for connectivity failures. OFFLINE is thrown when NetworkHelper reports no
     * connection or when a reply ends on a different host, and doOutput wraps socket errors in a
     * fresh instance.
     */
    public static class NetworkErrorException extends IOException {
        private static final long serialVersionUID = 752159946023801924L;

        public static final NetworkErrorException OFFLINE = new NetworkErrorException(
                "Unable to connect to the Internet");

        private NetworkErrorException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Thrown by getInputStream for socket and TLS failures; as a subclass, it is also caught by
     * any handler for NetworkErrorException.
     */
    public static class NetworkConnectionException extends NetworkErrorException {
        private static final long serialVersionUID = -7564183205139472996L;

        private NetworkConnectionException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Carries a status other than 0 and 2, the reply's error node (null when that field is absent)
     * and the extras header object.
     */
    public static class ClientException extends IOException {
        private static final long serialVersionUID = 8220812282980108657L;

        private final int status;
        private final JsonNode error;
        private final JsonNode extras;

        public ClientException(int status, JsonNode error, JsonNode extras) {
            super();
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
            return "ClientException [status=" + status + ", error=" + error
                    + ", extras=" + extras + "]";
        }
    }

    private JacksonMapper jacksonMapper;

    private LocationHelper locationHelper;

    private NetworkHelper networkHelper;

    private HostHelper hostHelper;

    /**
     * When true the stored cookie is withheld from requests but kept; setCookie resets this to
     * false.
     */
    private boolean noCookie;

    private String cookie;

    /**
     * Static, so the same headers go on app requests from every HttpHelper instance.
     */
    private static Map<String, String> extraHeaders;

    // 所有请求的apps控制到http1.1
    private OkHttpClient client = new OkHttpClient();

    /**
     * Maps host to path to URL; each host gets its own inner map, and the path keys include any
     * query string added by createGetConnection or doPost.
     */
    private Map<String, HashMap<String, URL>> urlsCache;

    public HttpHelper(JacksonMapper jacksonMapper,
            LocationHelper locationHelper, NetworkHelper networkHelper,
            HostHelper hostHelper) {
        super();
        this.jacksonMapper = jacksonMapper;
        this.locationHelper = locationHelper;
        this.networkHelper = networkHelper;
        this.hostHelper = hostHelper;
        urlsCache = new HashMap<String, HashMap<String, URL>>();

        // PinningTrustManager is the only trust manager, so it alone decides whether a server
        // certificate is accepted. Setup failures surface as RuntimeException from the
        // constructor.
        try {
            SSLContext sslCtx = SSLContext.getInstance("TLS");
            sslCtx.init(null,
                    new TrustManager[] { new PinningTrustManager() },
                    new SecureRandom());
            client.setSslSocketFactory(sslCtx.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }

        client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
    }

    /**
     * Builds the server URL as the current host string followed by "app/" and the path, adding no
     * separator, so the host must already end with one. Results are memoised per host, so repeated
     * calls return the same URL object.
     */
    private URL getUrl(String path) throws MalformedURLException {
        String currentHost = hostHelper.getCurrentHost();

        HashMap<String, URL> urls = urlsCache.get(currentHost);
        if (urls == null) {
            urls = new HashMap<String, URL>();
            urlsCache.put(currentHost, urls);
        }

        URL url = urls.get(path);
        if (url == null) {
            StringBuilder sb = new StringBuilder(170);
            sb.append(currentHost);
            sb.append("app/").append(path);
            url = new URL(sb.toString());
            urls.put(path, url);
        }

        return url;
    }

    public void setNoCookie(boolean noCookie) {
        this.noCookie = noCookie;
    }

    /**
     * Storing a cookie also switches sending it back on.
     */
    public void setCookie(String cookie) {
        this.noCookie = false;
        this.cookie = cookie;
    }

    public static void setExtraHeaders(Map<String, String> extraHeaders) {
        HttpHelper.extraHeaders = extraHeaders;
    }

    public static Map<String, String> getExtraHeaders() {
        return extraHeaders;
    }

    /**
     * Adds the app headers to a plain connection: a fresh X-Request-Id per call, every extra
     * header, the cookie unless it is unset or suppressed, and the position when LocationHelper
     * has a usable one, already in WGS84.
     */
    public HttpURLConnection createAppConnection(URL url) throws IOException {
        HttpURLConnection conn = createConnection(url);

        conn.setRequestProperty("X-Request-Id", UUID.randomUUID().toString());
        for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue().toString());
        }
        if ((cookie != null) && (!noCookie)) {
            conn.setRequestProperty("Cookie", cookie);
        }

        BDLocation location = locationHelper.getLocation();
        if (location != null) {
            conn.setRequestProperty("X-App-Longitude",
                    String.valueOf(location.getLongitude()));
            conn.setRequestProperty("X-App-Latitude",
                    String.valueOf(location.getLatitude()));
        }

        return conn;
    }

    /**
     * Appends the params to the path as a query string before resolving it, e.g. path "feed" with
     * {page: 2} resolves "feed?page=2" under the current host.
     */
    private HttpURLConnection createGetConnection(String path,
            Map<String, Object> httpParams) throws IOException {
        HttpURLConnection conn;
        StringBuilder sb = new StringBuilder(130);
        sb.append(path);
        String fullPath = appendParamSeq(sb, httpParams);
        conn = createAppConnection(getUrl(fullPath));
        conn.setRequestMethod("GET");
        return conn;
    }

    /**
     * Checks connectivity first, so an offline device gets the shared OFFLINE exception without
     * any connect attempt; every request made here gets a 20 s connect and a 60 s read timeout.
     */
    private HttpURLConnection createConnection(URL url) throws IOException {
        if (!networkHelper.isConnected()) {
            throw NetworkErrorException.OFFLINE;
        }

        HttpURLConnection conn = new OkUrlFactory(client).open(url);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(60000);
        // getInputStream decodes whichever of these two encodings the server reports.
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        return conn;
    }

    /**
     * App GET whose reply must carry status 0, otherwise getResponse throws.
     */
    public JsonNode get(String path, Map<String, Object> httpParams)
            throws IOException, JacksonMapper.JacksonException {
        HttpURLConnection conn = createGetConnection(path, httpParams);
        return getResponse(conn);
    }

    /**
     * Takes a full URL instead of a path and still sends the app headers, but parses the body
     * without the status check that getResponse applies.
     */
    public JsonNode getOutServer(String path) throws MalformedURLException,
            IOException {
        HttpURLConnection conn = createAppConnection(new URL(path));
        conn.setRequestMethod("GET");
        return jacksonMapper.createNode(getResponseAsString(conn));
    }

    /**
     * Plain GET with no app headers or cookie; only the given User-Agent is added.
     */
    public String getResponseAsString(String url, String userAgent)
            throws IOException {
        HttpURLConnection conn = createConnection(new URL(url));
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", userAgent);
        return getResponseAsString(conn);
    }

    /**
     * Downloads raw bytes with only a Referer header added; the stream and connection are released
     * even when reading fails.
     */
    public byte[] get(String url, String referer) throws IOException {
        HttpURLConnection conn = createConnection(new URL(url));
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Referer", referer);
        InputStream input = null;
        try {
            input = getInputStream(conn);
            return IOUtils.toByteArray(input);
        } finally {
            IOUtils.closeQuietly(input);
            conn.disconnect();
        }
    }

    /**
     * Opening the input stream sends the request and reads the status line, so connectivity
     * failures surface here. HttpURLConnection also throws an IOException for HTTP statuses of 400
     * and above, so those are reported to HostHelper as network errors too.
     */
    private InputStream getInputStream(HttpURLConnection conn)
            throws IOException {
        try {
            InputStream input = conn.getInputStream();
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                input = new GZIPInputStream(input);
            } else if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) {
                // Inflater(true) reads raw deflate data that has no zlib header.
                input = new InflaterInputStream(input, new Inflater(true)) {
                    // InflaterInputStream does not end an Inflater that the caller passed in, so
                    // close ends it here to release its native memory.
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            inf.end();
                        }
                    }
                };
            }
            hostHelper.onSuccess(conn.getURL());
            return input;
        } catch (SocketException e) {
            hostHelper.onNetworkError(conn.getURL());
            throw new NetworkConnectionException(e.getMessage());
        } catch (SSLException e) {
            hostHelper.onNetworkError(conn.getURL());
            throw new NetworkConnectionException(e.getMessage());
        } catch (IOException e) {
            hostHelper.onNetworkError(conn.getURL());
            throw e;
        }
    }

    private HttpURLConnection createPostConnection(String path)
            throws IOException {
        HttpURLConnection conn = createAppConnection(getUrl(path));
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // With redirects off, a 3xx reply to a POST is read as the response itself.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    /**
     * Builds the whole multipart/form-data body in memory before connecting, so an unknown MIME
     * type or an unreadable file fails before any request is sent. Each map entry becomes one
     * part: File values become file parts with a file name and type, and other values are sent as
     * their toString text.
     */
    public JsonNode multipartPost(String path, Map<String, Object> httpParams)
            throws IOException {

        // The boundary is the current time in hex after four dashes. Each part starts with two
        // more dashes plus the boundary, and the body ends with the boundary followed by "--".
        String boundary = "----" + Long.toHexString(System.currentTimeMillis());

        ByteArrayBuffer payload = new ByteArrayBuffer(4096);

        for (Map.Entry<String, Object> entry : httpParams.entrySet()) {
            appendPayload(payload, "--");
            appendPayload(payload, boundary);
            appendPayload(payload, "\r\n");
            final Object value = entry.getValue();
            if (value instanceof File) {
                InputStream input = null;
                try {
                    File file = (File) value;
                    String fileName = file.getName();

                    appendPayload(payload, "Content-Disposition: form-data; name=\"");
                    appendPayload(payload, entry.getKey());
                    appendPayload(payload, "\"; filename=\"");
                    appendPayload(payload, fileName);
                    appendPayload(payload, "\"");
                    appendPayload(payload, "\r\n");

                    // The type comes only from the text after the last dot of the file name; the
                    // file's content is never inspected.
                    String contentType = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(
                                    StringUtils.substringAfterLast(fileName,
                                            "."));
                    if (contentType == null) {
                        throw new IOException(
                                "Can not found MIME type for file: "
                                        + fileName);
                    }
                    appendPayload(payload, "Content-Type: ");
                    appendPayload(payload, contentType);
                    appendPayload(payload, "\r\n");
                    appendPayload(payload, "\r\n");

                    input = new FileInputStream(file);
                    byte[] data = IOUtils.toByteArray(input);
                    // The file bytes go in raw, between the part headers and the trailing CRLF.
                    payload.append(data, 0, data.length);
                    appendPayload(payload, "\r\n");
                } finally {
                    IOUtils.closeQuietly(input);
                }
            } else {
                appendPayload(payload, "Content-Disposition: form-data; name=\"");
                appendPayload(payload, entry.getKey());
                appendPayload(payload, "\"");
                appendPayload(payload, "\r\n");
                appendPayload(payload, "\r\n");
                appendPayload(payload, entry.getValue().toString());
                appendPayload(payload, "\r\n");
            }
        }
        appendPayload(payload, "--");
        appendPayload(payload, boundary);
        appendPayload(payload, "--");
        appendPayload(payload, "\r\n");

        HttpURLConnection conn = createPostConnection(path);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                + boundary);
        // Content-Length is the byte length of the complete buffer, boundaries included.
        conn.setRequestProperty("Content-Length", String.valueOf(payload.length()));

        OutputStream output = null;
        try {
            output = conn.getOutputStream();
            output.write(payload.toByteArray());
            output.flush();
            // Success is reported once the body is written; getResponse reports again after
            // reading the reply.
            hostHelper.onSuccess(conn.getURL());
        } catch (IOException e) {
            hostHelper.onNetworkError(conn.getURL());
            throw e;
        } finally {
            IOUtils.closeQuietly(output);
        }

        return getResponse(conn);
    }

    /**
     * Every Java runtime is required to support UTF-8, so the RuntimeException path is not
     * expected to run.
     */
    private void appendPayload(ByteArrayBuffer payload, String content) {
        try {
            byte[] b = content.getBytes("UTF-8");
            payload.append(b, 0, b.length);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty body writes nothing and leaves the length unset. Otherwise the length is the UTF-8
     * byte count, not the character count: "é" is one char but two bytes.
     */
    private void doOutput(HttpURLConnection conn, String data)
            throws IOException {

        if (data.length() == 0) {
            return;
        }

        byte[] payload = data.getBytes("UTF-8");
        conn.setFixedLengthStreamingMode(payload.length);

        OutputStream output = null;
        try {
            output = conn.getOutputStream();
            IOUtils.write(payload, output);
            output.flush();
            hostHelper.onSuccess(conn.getURL());
        } catch (IOException e) {
            // On failure the connection is dropped before reporting. A SocketException is replaced
            // by a NetworkErrorException carrying its message, and other IOExceptions pass through
            // as they are.
            conn.disconnect();
            hostHelper.onNetworkError(conn.getURL());
            if (e instanceof SocketException) {
                e = new NetworkErrorException(e.getMessage());
            }
            throw e;
        } finally {
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Sends the params as a form-encoded body. The builder starts empty, so appendParamSeq adds no
     * '?', e.g. {a: 1, b: "x y"} gives "a=1&b=x+y".
     */
    private HttpURLConnection doPost(String path,
            Map<String, Object> httpParams) throws IOException {
        HttpURLConnection conn = createPostConnection(path);
        conn.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        doOutput(conn, appendParamSeq(new StringBuilder(80), httpParams));
        return conn;
    }

    /**
     * Puts the params in the URL query and sends requestBody as UTF-8 plain text; an empty
     * requestBody sends no body.
     */
    private HttpURLConnection doPost(String path,
            Map<String, Object> httpParams, String requestBody)
            throws IOException {
        HttpURLConnection conn;
        StringBuilder sb = new StringBuilder(130);
        sb.append(path);
        String fullPath = appendParamSeq(sb, httpParams);
        conn = createPostConnection(fullPath);
        conn.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
        doOutput(conn, requestBody);
        return conn;
    }

    public JsonNode post(String path, Map<String, Object> httpParams)
            throws IOException, JacksonMapper.JacksonException {
        HttpURLConnection conn = doPost(path, httpParams);
        return getResponse(conn);
    }

    public JsonNode post(String path, Map<String, Object> httpParams,
            String requestBody) throws IOException, JacksonMapper.JacksonException {
        HttpURLConnection conn = doPost(path, httpParams, requestBody);
        return getResponse(conn);
    }

    /**
     * Returns only the HTTP status code; the body is never read or checked, and the connection is
     * disconnected whenever it was created.
     */
    public int postNoResponse(String path, Map<String, Object> httpParams)
            throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = doPost(path, httpParams);
            return conn.getResponseCode();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the whole body as UTF-8 and disconnects afterwards, whether or not reading succeeds.
     */
    private String getResponseAsString(HttpURLConnection conn)
            throws IOException {
        InputStream input = null;
        try {
            String origHost = conn.getURL().getHost();
            input = getInputStream(conn);
            // A different host after reading means the request ended somewhere else, for example
            // through a followed redirect, and the reply is rejected as OFFLINE.
            if (!origHost.equals(conn.getURL().getHost())) {
                throw NetworkErrorException.OFFLINE;
            }
            return IOUtils.toString(input, "UTF-8");
        } finally {
            IOUtils.closeQuietly(input);
            conn.disconnect();
        }
    }

    /**
     * Attaches an extras object to the reply, holding the Set-Cookie, X-Upload-All-Contacts and
     * X-App-Config-Version headers, with JSON null for any that are absent. It then dispatches on
     * status: 0 returns the node, 2 throws AuthenticationException and anything else throws a
     * ClientException with the error node.
     */
    private JsonNode getResponse(HttpURLConnection conn) throws IOException,
            JacksonMapper.JacksonException {
        String response = getResponseAsString(conn);

        if (response.length() == 0) {
            throw new JacksonMapper.JacksonException("Empty response received from "
                    + conn.getURL());
        }
        // The reply must be a JSON object at the top level, otherwise this cast fails.
        ObjectNode responseNode = (ObjectNode) jacksonMapper
                .createNode(response);
        ObjectNode extras = JsonNodeFactory.instance.objectNode();
        extras.put(HEADER_FIELD_NAME_COOKIE,
                conn.getHeaderField(HEADER_FIELD_NAME_COOKIE));
        extras.put(HEADER_FIELD_NAME_UPLOAD_ALL_CONTACTS,
                conn.getHeaderField(HEADER_FIELD_NAME_UPLOAD_ALL_CONTACTS));
        extras.put(HEADER_FIELD_NAME_APP_CONFIG_VERSION,
                conn.getHeaderField(HEADER_FIELD_NAME_APP_CONFIG_VERSION));
        responseNode.set(RESPONSE_FIELD_NAME_EXTRAS, extras);

        JsonNode statusNode = responseNode.get(RESPONSE_FIELD_NAME_STATUS);
        if (statusNode == null) {
            throw new JacksonMapper.JacksonException(
                    "Missing status field in the response: " + responseNode);
        }
        switch (statusNode.intValue()) {
        case 0:
            return responseNode;
        case 2:
            throw AuthenticationException.INSTANCE;
        default:
            throw new ClientException(statusNode.intValue(),
                    responseNode.get(RESPONSE_FIELD_NAME_ERROR), extras);
        }
    }

    public <V> V parse(JsonNode node, Class<V> valueClass, String fieldNamePath)
            throws JacksonMapper.JacksonException {
        return parse(node, JacksonMapper.toTypeRef(valueClass), fieldNamePath);
    }

    /**
     * Never returns null: a null result from the mapper becomes a JacksonException naming the
     * field path, the target type and the full node.
     */
    public <V> V parse(JsonNode node, TypeReference<V> valueTypeRef,
            String fieldNamePath) throws JacksonMapper.JacksonException {
        V o = jacksonMapper.<V> fromJson(node, valueTypeRef, fieldNamePath);
        if (o == null) {
            throw new JacksonMapper.JacksonException("Fail to parse field: " + fieldNamePath
                    + " to type: " + valueTypeRef.getType() + " from json: "
                    + node);
        }
        return o;
    }

    /**
     * Appends key=value& for each non-null param in the map's iteration order, one pair per
     * element for Collection values. It then inserts '?' at the original end only if the builder
     * already held a path, and drops the trailing '&'. Example: "list" with {id: 5, tag: [a, b]}
     * gives "list?id=5&tag=a&tag=b", and an empty builder with the same map gives
     * "id=5&tag=a&tag=b". With no non-null params, the builder text is returned unchanged.
     */
    private String appendParamSeq(StringBuilder sb,
            Map<String, Object> httpParams) {
        String result;
        final int oLength = sb.length();

        for (Map.Entry<String, Object> param : httpParams.entrySet()) {
            Object value = param.getValue();
            if (value != null) {
            	if (value instanceof Collection<?>) {
            		for (Object o : ((Collection<?>)value)) {
            			appendParam(sb, param.getKey(), o);
            		}
            	} else {
                    appendParam(sb, param.getKey(), param.getValue());
            	}
            }
        }

        if (sb.length() > oLength) {
            if (oLength > 0) {
                sb.insert(oLength, '?');
            }
            result = sb.substring(0, sb.length() - 1);
        } else {
            result = sb.toString();
        }
        return result;
    }

    /**
     * Only the value is URL-encoded as UTF-8; the key is appended as given.
     */
    private void appendParam(StringBuilder sb, String key, Object value) {
        try {
            sb.append(key + "=" + URLEncoder.encode(value.toString(), "UTF-8")
                    + "&");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String getCookie() {
        return cookie;
    }
}
