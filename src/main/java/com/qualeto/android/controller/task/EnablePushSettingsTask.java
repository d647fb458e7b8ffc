/*
 * Turns one push setting on or off by POSTing a single parameter, named by the setting, to
 * "settings". execute(PushSetting, boolean, HttpAsyncTaskCallback) stores the arguments that
 * call() and the result hooks read, then starts the task. Success calls onSuccess. Client errors,
 * network errors and other exceptions call onFailure only when the callback implements
 * EnablePushSettingsCallback, and only the generic exception path also shows a toast.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.controller.HttpAsyncTaskCallback;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.PushSetting;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置推送
 */
public class EnablePushSettingsTask extends ProgressAsyncTask {
	private PushSetting pushSettings;
	private boolean enable;
	private HttpAsyncTaskCallback callback;
	
	public EnablePushSettingsTask(Activity context) {
		super(context);
	}

	@Override
	public JsonNode call() throws Exception {
		final Map<String, Object> httpParams = new HashMap<String, Object>();
		// The key comes from the setting's param(), so one task serves every PushSetting; the
		// value is the requested on/off flag.
		httpParams.put(pushSettings.param(), enable);
		return httpHelper.post("settings", httpParams);
	}
	
	@Override
	protected void onDataReceived(JsonNode result, JsonNode data) throws Exception {
		if (callback != null) {
			callback.onSuccess();
		}
	}

	@Override
	protected void onClientError(int status, int code, String msg) {
		// A plain HttpAsyncTaskCallback gets no failure notice, and the superclass client-error
		// handling is not called here.
		if (callback instanceof EnablePushSettingsCallback) {
			((EnablePushSettingsCallback) callback).onFailure();
		}
	}
	
	@Override
	protected void onNetworkError() {
		if (callback instanceof EnablePushSettingsCallback) {
			((EnablePushSettingsCallback) callback).onFailure();
		}
	}
	
	@Override
	protected void onOwnException(Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
		if (callback instanceof EnablePushSettingsCallback) {
			((EnablePushSettingsCallback) callback).onFailure();
		}
	}

	public void execute(PushSetting pushSettings, boolean enable, HttpAsyncTaskCallback callback) {
		this.pushSettings = pushSettings;
		this.enable = enable;
		this.callback = callback;

		execute();
	}
	
	/**
	 * Callback variant for callers that must also learn when enabling or disabling fails.
	 */
	public interface EnablePushSettingsCallback extends HttpAsyncTaskCallback {
		public void onFailure();
	}
}
