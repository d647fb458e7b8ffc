package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the user's feedback with its label; on success the feedback screen closes.
 */
public class FeedbackService extends ActivityTask {

	private String content;
	private String label;

	public FeedbackService(Activity activity) {
		super(activity);
	}

	@Override
	public Object call() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		params.put("label", label);
		return api.postForm("feedback", params);
	}

	@Override
	protected void onPayload(JsonNode payload, JsonNode extras) {
		toast.showResText(R.string.toast_feedback_success, Toast.LENGTH_SHORT);
		((Activity) context).finish();
	}

	public void sendFeedback(String content, String label) {
		this.content = content;
		this.label = label;
		execute();
	}
}
