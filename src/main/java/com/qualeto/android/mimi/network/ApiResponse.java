package com.qualeto.android.mimi.network;

/**
 * Holds a status code, a message and a payload. JsonApiResponse treats 0 as success, and
 * RequestManager uses negative codes for local failures.
 */
public class ApiResponse {
    private int statusCode;
    private String errMsg;
    private Object data;

    public ApiResponse(int statusCode, String errMsg) {
        this(statusCode, errMsg, null);
    }

    public ApiResponse(int statusCode, String errMsg, Object data) {
        this.statusCode = statusCode;
        this.errMsg = errMsg;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
