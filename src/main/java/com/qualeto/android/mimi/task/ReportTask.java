package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Reports an item by id with the reason the user picked.
 */
public class ReportTask extends ActivityTask {

	private String path;
	private String idName;
	private String id;
	private String type;

	public ReportTask(Activity activity) {
		super(activity);
	}

	@Override
	public Object call() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(idName, id);
		params.put("type", type);
		return api.postForm(path, params);
	}

	@Override
	protected void onPayload(JsonNode payload, JsonNode extras) {
		toast.showResText(R.string.toast_reported, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onServerMessage(int statusCode, int errorCode, String serverMsg) {
		// Code 1 gets its own message only for "secret/report"; other paths show the server
		// message or the generic failure.
		if (errorCode == 1 && "secret/report".equals(path)) {
			toast.showResText(R.string.toast_non_exist_secret, Toast.LENGTH_SHORT);
		} else if (StringUtils.isNotBlank(serverMsg)) {
			toast.showText(serverMsg, Toast.LENGTH_SHORT);
		} else {
			toast.showResText(R.string.toast_report_failed, Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onFailure(Exception e) {
		toast.showResText(R.string.toast_report_failed, Toast.LENGTH_SHORT);
	}

	public void report(String path, String idName, String id, String type) {
		// A run in flight is cancelled before the fields call reads are overwritten.
		cancel();
		this.path = path;
		this.idName = idName;
		this.id = id;
		this.type = type;
		execute();
	}
}
