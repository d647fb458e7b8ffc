/*
 * Runs the forgot-password flow as two fragment steps in one container. It first shows the
 * verify-code fragment. When that step calls onNextStep, the inner ForgotPasswordRequest task
 * stores the phone number, code and country code, then posts the phone and code to the forgot/v2
 * endpoint. A payload swaps in the submit-new-password fragment on the back stack, while an
 * unregistered-phone error opens a dialog offering AuthenticatorActivity instead. One request
 * object is created lazily and shared by every onNextStep call, so its fields hold the values from
 * the latest startRequest.
 */
package com.qualeto.android.mimi.ui.activities.authenticator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.ui.fragments.login.ResetPasswordVerifyCodeFragment;
import com.qualeto.android.mimi.ui.fragments.login.SubmitNewPasswordFragment;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.entities.authenticator.NextStepCallback;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordActivity extends BaseMimiActivity implements
		NextStepCallback {

	/**
	 * Created lazily by getForgotPasswordRequest and then reused, so each onNextStep runs the same
	 * task object with fresh field values.
	 */
	private ForgotPasswordRequest request = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		// Only on a first launch; after recreation the fragment manager restores the fragments it
		// already holds, and adding again here would stack a second verify-code fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, getVerifyCodeFragment(),
							ResetPasswordVerifyCodeFragment.class.toString()).commit();
		}

	}

	public ForgotPasswordRequest getForgotPasswordRequest() {
		if (request == null) {
			request = new ForgotPasswordRequest(this);
		}
		return request;
	}

	@Override
	public void exitActivity() {
		super.onBackPressed();
	}

	@Override
	public void onNextStep(String phoneNumber, String verificationCode,
			String countryCode) {
		// Hands the verify step's values to the shared request task; the switch to the next
		// fragment happens later in onPayload, not here.
		getForgotPasswordRequest().startRequest(phoneNumber, verificationCode,
				countryCode);
	}

	private Fragment getVerifyCodeFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				ResetPasswordVerifyCodeFragment.class.toString());
		if (fragment == null) {
			fragment = new ResetPasswordVerifyCodeFragment();
		}
		return fragment;
	}

	private Fragment getSubmitNewPasswordFragment(String phoneNumber,
			String verificationCode) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				SubmitNewPasswordFragment.class.toString());
		// newInstance runs only when no tagged fragment exists; a reused fragment keeps the phone
		// and code it was first built with, and the arguments passed here are then ignored.
		if (fragment == null) {
			fragment = SubmitNewPasswordFragment.newInstance(phoneNumber,
					verificationCode);
		}
		return fragment;
	}

	public static void start(final Activity activity, String phone) {
		Intent intent = new Intent(activity, ForgotPasswordActivity.class);
		// The phone is passed on only when it matches the platform phone pattern; otherwise the
		// new activity starts with no phoneNumber extra.
		if (Patterns.PHONE.matcher(phone).matches()) {
			intent.putExtra("phoneNumber", phone);
		}
		// The caller gets this activity's result in its onActivityResult under request code 5.
		activity.startActivityForResult(intent, 5);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result, whatever its request code, is forwarded to the verify-code fragment.
		getVerifyCodeFragment().onActivityResult(requestCode, resultCode, data);
	}

	class ForgotPasswordRequest extends ActivityTask {

		/**
		 * phoneNumber and verificationCode go into the request body; countryCode is kept only to
		 * build the unregistered-phone dialog text.
		 */
		private String phoneNumber, verificationCode, countryCode;

		@Override
		public Object call() {
			return sendRequest();
		}

		protected ForgotPasswordRequest(Activity activity) {
			super(activity);
		}

		public void startRequest(String phoneNumber, String verificationCode,
				String countryCode) {
			this.phoneNumber = phoneNumber;
			this.verificationCode = verificationCode;
			this.countryCode = countryCode;
			// Fields are set before execute so that call, and later onPayload or onServerMessage,
			// read this step's values.
			execute();
		}

		public JsonNode sendRequest() {
			Map<String, Object> param = new HashMap<String, Object>();
			// Form keys are pno and code; the country code is not sent.
			param.put("pno", phoneNumber);
			param.put("code", verificationCode);
			return httpHelper.postForm("forgot/v2",
					param);
		}

		@Override
		protected void onPayload(JsonNode data, JsonNode ext) {
			// addToBackStack brings the verify-code step back when the user presses back from the
			// new-password step.
			ForgotPasswordActivity.this.getSupportFragmentManager().beginTransaction()
					.replace(R.id.container,
							getSubmitNewPasswordFragment(phoneNumber,
									verificationCode),
							SubmitNewPasswordFragment.class.toString())
					.addToBackStack("").commit();
		}

		@Override
		protected void onServerMessage(int statusCode, int errorCode,
				String message) {
			// Only the phone-not-registered error gets its own dialog; every other server error
			// goes to the ActivityTask handling in the else branch.
			if (errorCode == MobileErrorCode.PHONE_NOT_REGISTERED
					.getCode()) {
				ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(
						ForgotPasswordActivity.this, ForgotPasswordActivity.this.getResources().getDisplayMetrics(),
						eventBus);
				// The message shows the country code, a space, then the phone number as formatted
				// by AppUtils.formatWithSpaces.
				builder.setMessage(ForgotPasswordActivity.this.getString(R.string.phone_not_registed_message, countryCode + " " + AppUtils.formatWithSpaces(phoneNumber)));
				// A null listener means cancel just dismisses the dialog.
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.phone_not_registed_btn, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passes the same phone number and code on to AuthenticatorActivity.
						AuthenticatorActivity.start(ForgotPasswordActivity.this, phoneNumber,
								verificationCode);
					}
				});

				builder.show();
			} else {
				super.onServerMessage(statusCode, errorCode, message);
			}
		}
	}
}
