/*
 * Joins or leaves a circle category by posting the category id and a JOIN or QUIT action to the
 * circle/category endpoint; start stores both values and executes, and call builds the request.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public class CircleCategoryTask extends ActivityTask {
    private String action;
    private String categoryId;

    public CircleCategoryTask(Activity activity) {
        super(activity);
        
    }
    
    public void start(String categoryId, boolean join) {
        this.categoryId = categoryId;
        this.action = join ? "JOIN" : "QUIT";
        execute();
    }
    
    /**
     * Both values must be set by start before execution, otherwise null parameters are posted.
     */
    public JsonNode buildRequest() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("categoryId", categoryId);
        params.put("action", action);
        return api.postForm("circle/category", params);
    }

    @Override
    public Object call() throws Exception {
        return buildRequest();
    }

}
