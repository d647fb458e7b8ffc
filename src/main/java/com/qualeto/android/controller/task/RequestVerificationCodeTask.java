package com.qualeto.android.controller.task;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.info.Device;
import com.qualeto.android.mimi.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server to text a verification code to a phone number, posted to the caller's path;
 * callers handle success in onDataReceived.
 */
public class RequestVerificationCodeTask extends ProgressAsyncTask {
	private String path;
	private String phoneNumber;

	public RequestVerificationCodeTask(Activity activity, String path) {
		super(activity, R.string.progress_dialog_sending_verification_code);
		this.path = path;
	}

	public void execute(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		execute();
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("pno", phoneNumber);
		httpParams.put("device_id", Device.getDeviceId());
		httpHelper.setNoCookie(true);
		return httpHelper.post(path, httpParams);
	}
}
