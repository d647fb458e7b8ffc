package com.qualeto.android.mimi.network;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Response whose data and extras are Jackson nodes. RequestManager reads header signals such as
 * X-Upload-All-Contacts from extras.
 */
public class JsonApiResponse extends ApiResponse {
    private JsonNode extras;

    public JsonApiResponse(int status, String msg, JsonNode data, JsonNode extras) {
        super(status, msg, data);
        this.extras = extras;
    }

    public JsonNode getJsonData() {
        return (JsonNode)super.getData();
    }

    @Override
    public Object getData() {
        return getJsonData();
    }

    public JsonNode getExtras() {
        return extras;
    }

    public String getDataString() {
        // Returns an empty string when there is no data, so callers never get null.
        return getJsonData() == null ? "" : getJsonData().toString();
    }

    public boolean isSuccess() {
        // Status 0 is success. dispatchSuccess always uses 0, and errors carry a server code or a
        // negative local code.
        return getStatusCode() == 0;
    }
}
