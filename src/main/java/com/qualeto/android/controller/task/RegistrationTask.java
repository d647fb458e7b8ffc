/*
 * Registers a phone number and password through register/v2, adding a verification code, the
 * device id and an af flag to the login parameters. Two error codes get their own flow. A needed
 * verification code starts a code request and then opens the verification screen. An already
 * registered number asks the user, with the server message, whether to retry with af set to true.
 * Other client errors send an analytics event with network details before the usual error toast.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.util.ArrayMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.activity.VerificationActivity;
import com.qualeto.android.info.Device;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.Map;

public class RegistrationTask extends BaseLoginTask {
	private String verificationCode;
	private boolean asForgot;

	public RegistrationTask(final Activity activity) {
		super(activity);
	}

	@Override
	protected void onPreExecute() throws Exception {
		// The three extra entries are put after the base preparation, so they are present in the
		// map that call posts.
		super.onPreExecute();
		httpParams.put("code", verificationCode);
		httpParams.put("device_id", Device.getDeviceId());
		httpParams.put("af", asForgot);
	}

	@Override
	public JsonNode call() throws Exception {
		return httpHelper.post("register/v2", httpParams);
	}

	@Override
	protected void onClientError(final int status, final int code, final String msg) {
		if (code == MobileErrorCode.REGISTER_NEED_VERIFY_CODE.getCode()) {
			requestVerificationCode();
		} else if (code == MobileErrorCode.PHONE_REGISTERED.getCode()) {
			asForgot(msg);
		} else {
			final Map<String, String> map = new ArrayMap<String, String>();
			map.put("net_signs", Utils.getNetworkSigns(getContext()));
			map.put("sim_operator", Utils.getSimOperatorName(getContext()));
			map.put("ip", Utils.getIpAddress(getContext()));
			MobclickAgent.onEvent(getContext(),"register", map);
			super.onClientError(status, code, msg);
		}
	}

	@Override
	public void execute(final String phoneNumber, final String password) {
		// Plain registration: no verification code and af false.
		execute(phoneNumber, password, null, false);
	}

	public void execute(String phoneNumber, String password, String verificationCode) {
		execute(phoneNumber, password, verificationCode, false);
	}

	private void execute(String phoneNumber, String password, String verificationCode, boolean asForgot) {
		this.verificationCode = verificationCode;
		this.asForgot = asForgot;
		super.execute(phoneNumber, password);
	}

	private void requestVerificationCode() {
		// The code is requested from register/verify_code for the inherited phoneNumber; once that
		// succeeds, the verification screen opens with that number and the password.
		new RequestVerificationCodeTask((Activity) context, "register/verify_code") {
			@Override
			protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
				VerificationActivity.startFrom(context, phoneNumber, RegistrationTask.this.password);
			}
		}.execute(phoneNumber);
	}

	private void asForgot(String message) {
		final AlertDialogBuilder builder = new AlertDialogBuilder(context, context.getResources().getDisplayMetrics(), eventManager);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retries with the same number, password and code, switching only af to true; the
				// cancel button just closes the dialog.
				execute(phoneNumber, password, verificationCode, true);
			}
		});
		builder.show();
	}
}
