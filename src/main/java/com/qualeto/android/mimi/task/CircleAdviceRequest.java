/*
 * Sends a piece of text advice about a circle by posting the circle id and the text to
 * "circle/advice". setParams stores both values and starts the task at once, and the results are
 * handled entirely by the ActivityTask base.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public class CircleAdviceRequest extends ActivityTask{

    private String circleId;
    private String advice;

    @Override
    public Object call() {
        return buildBody();
    }

    protected CircleAdviceRequest(Activity context) {
        super(context);
    }

    public void setParams(String circleId, String advice){
        this.circleId = circleId;
        this.advice = advice;
        execute();
    }

    public JsonNode buildBody() {
        Map<String, Object> params = new HashMap<>();
        params.put("circleId", circleId);
        params.put("advice", advice);
        return api.postForm("circle/advice", params);
    }
}
