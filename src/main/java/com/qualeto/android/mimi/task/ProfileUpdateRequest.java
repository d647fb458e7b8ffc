package com.qualeto.android.mimi.task;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.models.entities.Gender;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves the profile fields given; a null field is left out of the request and stays unchanged.
 */
public class ProfileUpdateRequest extends ActivityTask {

	private Gender gender;
	private OrganizationV2 organization;
	private String nickname;

	public ProfileUpdateRequest(Activity activity) {
		super(activity);
	}

	@Override
	public Object call() {
		Map<String, Object> params = new HashMap<String, Object>();
		if (gender != null) {
			params.put("gender", gender.name());
		}
		if (organization != null) {
			params.put("organizationId", organization.getId());
		}
		if (nickname != null) {
			params.put("nickname", nickname);
		}
		return api.postForm("user/profile", params);
	}

	/**
	 * The stored profile is out of date now; it is loaded again.
	 */
	@Override
	protected void onPayload(JsonNode payload, JsonNode extras) {
		settings.saveUserValue(true, "update_profile");
	}

	public void update(Gender gender, OrganizationV2 organization, String nickname) {
		this.gender = gender;
		this.organization = organization;
		this.nickname = nickname;
		execute();
	}
}
