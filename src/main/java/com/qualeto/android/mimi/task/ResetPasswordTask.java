package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Sets a new password for a phone number with the verification code sent to it.
 */
public class ResetPasswordTask extends ActivityTask {

	private String phoneNumber;
	private String verificationCode;
	private String newPassword;

	public ResetPasswordTask(Activity activity) {
		super(activity);
	}

	@Override
	public Object call() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pno", phoneNumber);
		params.put("code", verificationCode);
		params.put("pwd", newPassword);
		return api.postForm("reset_pwd", params);
	}

	@Override
	protected void onPayload(JsonNode payload, JsonNode extras) {
		toast.showResText(R.string.toast_reset_password_succeeded, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onServerMessage(int statusCode, int errorCode, String serverMsg) {
		// An empty server message falls back to the generic failure text.
		if (StringUtils.isEmpty(serverMsg)) {
			toast.showResText(R.string.toast_reset_password_failed, Toast.LENGTH_SHORT);
		} else {
			toast.showText(serverMsg, Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onFailure(Exception e) {
		toast.showResText(R.string.toast_reset_password_failed, Toast.LENGTH_SHORT);
	}

	/**
	 * Fields are set before execute because call reads them when the request is built.
	 */
	public void resetPassword(String phoneNumber, String verificationCode, String newPassword) {
		this.phoneNumber = phoneNumber;
		this.verificationCode = verificationCode;
		this.newPassword = newPassword;
		execute();
	}
}
