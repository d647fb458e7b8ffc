package com.qualeto.android.mimi.network;

import java.util.Map;

/**
 * Describes one call. Its URL selects the registered callback, and its tag keys the pending task
 * used for cancellation.
 */
public class ApiRequest {
    private HttpMethod method;
    private String url;
    private String tag;
    private Map<String, Object> params;
    private Object body;
    private RequestManager.ResponseCallback callback;

    /**
     * Leaves body and callback null, so the callback registered for the URL is used.
     */
    public ApiRequest(HttpMethod method, String url, String tag, Map<String, Object> params) {
        this.method = method;
        this.url = url;
        this.tag = tag;
        this.params = params;
    }

    /**
     * Creates the request with no per-request callback.
     */
    public ApiRequest(HttpMethod method, String url, String tag, Map<String, Object> params, Object body) {
        this(method, url, tag, params, body, null);
    }

    public ApiRequest(HttpMethod method, String url, String tag, Map<String, Object> params, Object body, RequestManager.ResponseCallback callback) {
        this.method = method;
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.body = body;
        this.callback = callback;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getTag() {
        return tag;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getBody() {
        return body;
    }

    public RequestManager.ResponseCallback getCallback() {
        return callback;
    }

    public void setCallback(RequestManager.ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * RequestTask maps GET to getJson, POST to postForm and MULTIPART_POST to postMultipart.
     */
    public enum HttpMethod {
        GET,
        POST,
        MULTIPART_POST
    }
}
