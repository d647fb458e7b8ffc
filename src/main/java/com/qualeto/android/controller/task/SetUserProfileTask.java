package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileGender;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Saves the profile fields given; a null field is left out of the request and stays unchanged.
 * The profile the server returns replaces the stored one.
 */
public class SetUserProfileTask extends ProgressAsyncTask {
	private MobileGender gender;
	private MobileOrganization org;
	private String description;

	public SetUserProfileTask(Activity activity) {
		super(activity);
	}

	public void execute(MobileGender gender, MobileOrganization org, String description) {
		this.gender = gender;
		this.org = org;
		this.description = description;
		execute();
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		if (gender != null) {
			httpParams.put("gender", gender.name());
		}
		if (org != null) {
			httpParams.put("organizationId", org.getId());
		}
		if (description != null) {
			httpParams.put("description", description);
		}
		return httpHelper.post("user/profile", httpParams);
	}

	@Override
	protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
		MobileUserProfile profile = httpHelper.parse(data, MobileUserProfile.class, "profile");
		if (profile != null) {
			userService.getUserSettings().setProfile(profile);
			userService.persistentUserSettings();
		}
	}

	@Override
	protected void onClientError(int status, int code, String msg) {
		if (StringUtils.isNotBlank(msg)) {
			contextToast.show(msg, Toast.LENGTH_SHORT);
		} else {
			super.onClientError(status, code, msg);
		}
	}

	@Override
	protected void onOwnException(Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
	}
}
