/*
 * Reports an item for a violation behind a loading dialog. It posts the item's id, under a
 * caller-chosen parameter name, and a violation type label to a caller-chosen path. The labels
 * come from a string array resource, and execute picks one by index, cancelling any earlier run
 * first.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ReportTask extends ProgressAsyncTask {
	protected String path;
	protected String id;
	private String idName;
	private String[] violationTypes;
	private int violationTypeIndex;

	public ReportTask(final Activity activity, final int violationTypeResId) {
		super(activity);
		violationTypes = activity.getResources().getStringArray(violationTypeResId);
	}

	@Override
	public JsonNode call() throws Exception {
		final Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put(idName, id);
		// The type sent is the label text at violationTypeIndex, for example the second entry for
		// index 1.
		httpParams.put("type", violationTypes[violationTypeIndex]);
		return httpHelper.post(path, httpParams);
	}

	@Override
	protected void onDataReceived(final JsonNode data, final JsonNode extras) throws Exception {
		contextToast.show(R.string.toast_reported, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onClientError(final int status, final int code, final String msg) {
		// Error code 1 is read as a missing item only for secret/report; any other path with code
		// 1 falls through to the message or the generic failure text.
		if (code == 1 && "secret/report".equals(path)) {
			contextToast.show(R.string.toast_non_exist_secret, Toast.LENGTH_SHORT);
		} else if (StringUtils.isNotBlank(msg)) {
			contextToast.show(msg, Toast.LENGTH_SHORT);
		} else {
			contextToast.show(R.string.toast_report_failed, Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onOwnException(final Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_report_failed, Toast.LENGTH_SHORT);
	}

	public void execute(final String path, final String idName, final String id, final int violationTypeIndex) {
		cancel();
		this.path = path;
		this.idName = idName;
		this.id = id;
		this.violationTypeIndex = violationTypeIndex;
		execute();
	}
}
