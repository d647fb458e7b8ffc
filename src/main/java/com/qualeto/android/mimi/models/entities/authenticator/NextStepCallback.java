package com.qualeto.android.mimi.models.entities.authenticator;

public interface NextStepCallback {
	public void onNextStep(String openId, String tName,
			final String accessToken);
}
