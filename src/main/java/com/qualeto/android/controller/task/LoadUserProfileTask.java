/*
 * Fetches the user's profile from user/profile, stores it in the user settings and persists them,
 * then tells an optional callback. On a server or client error, the callback's failure method
 * receives the profile already held in user settings, so callers can fall back to it.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import java.util.HashMap;
import java.util.Map;

public class LoadUserProfileTask extends ProgressAsyncTask {
	private Map<String, Object> params;
	private boolean showProgress;

	public LoadUserProfileTask(final Activity activity) {
		super(activity);
	}


	public void execute(final OnLoadUserProfileCallBack callBack, final boolean showProgress) {
		super.execute();
		this.callBack = callBack;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() throws Exception {
		// The loading dialog is shown only when showProgress is true; otherwise the task runs
		// without it.
		if (showProgress) {
			super.onPreExecute();
		}
	}

	@Override
	public JsonNode call() throws Exception {
		// The request carries no parameters, and the map is rebuilt on each call.
		params = new HashMap<String, Object>();
		return httpHelper.get("user/profile", params);
	}

	@Override
	protected void onDataReceived(final JsonNode data, final JsonNode extras) throws Exception {
		final MobileUserProfile profile = httpHelper.parse(data, MobileUserProfile.class, "profile");
		userService.getUserSettings().setProfile(profile);
		userService.persistentUserSettings();
		if (callBack != null) {
			callBack.onLoadSuccess(profile);
		}
	}

	@Override
	protected void onOwnException(final Exception e) throws RuntimeException {
		// Base handling runs first, then a server error toast, then the fallback callback.
		super.onOwnException(e);
		contextToast.show(R.string.toast_server_error, Toast.LENGTH_SHORT);
		if (callBack != null) {
			callBack.onLoadFailed(userService.getUserSettings().getProfile());
		}
	}

	@Override
	protected void onClientError(final int status, final int code, final String msg) {
		super.onClientError(status, code, msg);
		if (callBack != null) {
			callBack.onLoadFailed(userService.getUserSettings().getProfile());
		}
	}

	private OnLoadUserProfileCallBack callBack;

	public interface OnLoadUserProfileCallBack {
		public void onLoadSuccess(MobileUserProfile mobileUserProfile);

		public void onLoadFailed(MobileUserProfile mobileUserProfile);
	}
}
