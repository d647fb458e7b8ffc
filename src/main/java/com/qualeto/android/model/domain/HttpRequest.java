/*
 * Immutable description of one HTTP call: the method, the request path, a key for the request, the
 * parameters and any extra attached object. It is set once in the constructor and only read
 * through getters.
 */
package com.qualeto.android.model.domain;

import java.util.Map;

public class HttpRequest {
    private Method method;
    private String cmd;
    private String key;
    /**
     * The map is kept by reference, so changes made by the caller after construction are seen
     * through getParams.
     */
    private Map<String, Object> params;
    /**
     * Kept as an untyped Object and never read by this class; a consumer has to cast it.
     */
    private Object extendInfos;

    /**
     * 构造Http Request对象
     *
     * @param method      提交方式，目前可选值有GET,POST,MULTIPART_POST
     * @param cmd         请求路径
     * @param key         请求对应的键
     * @param params      提交参数
     * @param extendInfos 额外需要附加的信息
     */
    public HttpRequest(Method method, String cmd, String key, Map<String, Object> params, Object extendInfos) {
        this.method = method;
        this.cmd = cmd;
        this.key = key;
        this.params = params;
        this.extendInfos = extendInfos;
    }

    public Method getMethod() {
        return method;
    }

    public String getCmd() {
        return cmd;
    }

    public String getKey() {
        return key;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getExtendInfos() {
        return extendInfos;
    }

    /**
     * MULTIPART_POST is kept separate from POST so a sender can choose a multipart body for the
     * same path.
     */
    public enum Method {
        GET, POST, MULTIPART_POST
    }
}
