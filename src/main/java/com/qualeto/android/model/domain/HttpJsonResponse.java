/*
 * Narrows Result so getData returns a JsonNode, by casting whatever object Result holds.
 */
package com.qualeto.android.model.domain;

import com.fasterxml.jackson.databind.JsonNode;

public class HttpJsonResponse extends Result {

    public HttpJsonResponse(int statusCode, String errMsg, JsonNode data) {
        super(statusCode, errMsg, data);
    }

    @Override
    public JsonNode getData() {
        return (JsonNode) super.getData();
    }
}
