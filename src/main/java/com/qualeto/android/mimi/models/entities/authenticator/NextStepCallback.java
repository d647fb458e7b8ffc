/*
 * Callback that receives a phone number, a verification code and a country code together.
 */
package com.qualeto.android.mimi.models.entities.authenticator;

public interface NextStepCallback {
	public void onNextStep(String phoneNumber, String verificationCode,
			final String countryCode);
}
