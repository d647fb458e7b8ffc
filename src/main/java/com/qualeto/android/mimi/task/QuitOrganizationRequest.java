/*
 * Makes the current user leave their organization by posting an empty form to "organization/quit".
 * It adds no result or failure handling of its own, so every outcome is handled by ActivityTask.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

public class QuitOrganizationRequest extends ActivityTask {

    @Override
    public Object call() {
        return buildBody();
    }

    public QuitOrganizationRequest(Activity context) {
        super(context);
    }

    public JsonNode buildBody(){
        HashMap<String, Object> params = new HashMap<>();
        return api.postForm("organization/quit", params);
    }
}
