/*
 * Base result for requests: a status code, an error message and an optional payload. Subclasses
 * add their own fields and pass these three values up.
 */
package com.qualeto.android.model.domain;

public class Result {
    private int statusCode;
    private String errMsg;
    private Object data;

    /**
     * Two-argument form that leaves data null.
     */
    public Result(int statusCode, String errMsg) {
        this(statusCode, errMsg, null);
    }

    public Result(int statusCode, String errMsg, Object data) {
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

    /**
     * Data is the only value that can change after construction; the status and message are final
     * in practice.
     */
    public void setData(Object data) {
        this.data = data;
    }
}
