/*
 * Lets a user reset a forgotten password with a phone number, an SMS-style verification code and a
 * new password typed twice. Requesting a code runs a task whose success handler starts a countdown
 * on the request button and saves the request time in private preferences. onCreate reads that
 * time back, so reopening the screen resumes the remaining wait. Commit checks the fields in a
 * fixed order and then posts them through ResetPasswordTask. On success the phone number goes back
 * to the activity that started this one through startFrom.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.RequestVerificationCodeTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownTimerView;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

/**
 * The view fields are filled by RoboGuice injection, so they can be used only after setContentView
 * in onCreate has run.
 */
public class ForgotPasswordActivity extends TrackedRoboActivity {
	@InjectView(R.id.phone_number)
	private EditText phoneNumberView;
	@InjectView(R.id.new_password)
	private EditText newPasswordView;
	@InjectView(R.id.repeat_new_password)
	private EditText repeatNewPasswordView;
	@InjectView(R.id.request_verification_code_layout)
	private RelativeLayout verificationCodeLayout;
	@InjectView(R.id.verification_code)
	private EditText verificationCodeView;
	@Inject
	private ContextToast contextToast;

	@InjectView(R.id.request_verification_code)
	private CountDownTimerView requestVerificationCodeView;

	/**
	 * Both tasks are created on first use and kept in these fields for later clicks.
	 */
	private RequestVerificationCodeTask requestVerificationCodeTask;
	private ResetPasswordTask resetPasswordTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.older_activity_reset_password);

		// The code field's focus state drives the background of its surrounding layout, so the
		// whole row looks focused when the code field is.
		verificationCodeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Utils.updateViewBackgroundResource(verificationCodeLayout,
						hasFocus ? R.drawable.textfield_subfield_focused_holo_light : R.drawable.textfield_subfield_holo_light);
			}
		});

		phoneNumberView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only text counts as blank, so typing only spaces keeps the request
				// button disabled.
				requestVerificationCodeView.setEnabled(StringUtils.isNotBlank(phoneNumberView.getText().toString()));
			}
		});

		// Gives the countdown view the same non-blank rule as the text watcher, so whenever it
		// asks canEnable, both agree on whether the button may be enabled.
		requestVerificationCodeView.setEnableCondition(new CountDownTimerView.EnableCondition() {
			@Override
			public boolean canEnable() {
				return StringUtils.isNotBlank(phoneNumberView.getText().toString());
			}
		});

		// An extra is present only when startFrom found that the number matched the phone pattern.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String phoneNumber = extras.getString("phoneNumber");
			phoneNumberView.setText(phoneNumber);
		}

		// resume the 30 second countdown left over from a previous request
		long lastRequestTimestamp = prefHelper.getPrivate(long.class, "last_request_verification_code_timestamp", 0l);
		// A stored value of 0 is the default when nothing was saved, so the button shows its plain
		// label. As an example, if the interval were 60000 ms and 20000 ms had passed, millisLeft
		// would be 40000 and the countdown would start from there.
		if (lastRequestTimestamp != 0) {
			long elapsedMillis = System.currentTimeMillis() - lastRequestTimestamp;
			long millisLeft = Constants.Defaults.REQUEST_VERIFICATION_CODE_INTERVAL - elapsedMillis;
			if (millisLeft > 0) {
				requestVerificationCodeView.start(millisLeft);
			} else {
				// The earlier countdown has already run out, so only the label is restored.
				requestVerificationCodeView.setText(R.string.get_verification_code);
			}
		} else {
			requestVerificationCodeView.setText(R.string.get_verification_code);
		}
	}

	public void clickOnGetVerificationCode(View view) {
		// Android's Patterns.PHONE check runs before any network request is made.
		boolean phoneNumberValid = android.util.Patterns.PHONE.matcher(phoneNumberView.getText().toString()).matches();
		if (!phoneNumberValid) {
			contextToast.show(R.string.toast_invalid_phone_numbers, Toast.LENGTH_SHORT);
		} else {
			getRequestVerificationCodeTask().execute(phoneNumberView.getText().toString());
		}
	}

	/**
	 * Each check runs in order, and the first failure shows a single toast and stops the method.
	 * Nothing is sent unless every check passes.
	 */
	public void clickOnCommit(View view) {
		if (StringUtils.isBlank(phoneNumberView.getText().toString())) {
			contextToast.show(R.string.toast_input_phone_number, Toast.LENGTH_SHORT);
		} else if (!android.util.Patterns.PHONE.matcher(phoneNumberView.getText().toString()).matches()) {
			contextToast.show(R.string.toast_invalid_phone_numbers, Toast.LENGTH_SHORT);
		} else if (StringUtils.isBlank(verificationCodeView.getText().toString())) {
			contextToast.show(R.string.toast_input_verification_code, Toast.LENGTH_SHORT);
		} else if (StringUtils.isBlank(newPasswordView.getText().toString())) {
			contextToast.show(R.string.toast_input_password, Toast.LENGTH_SHORT);
		} else if (newPasswordView.getText().toString().trim().length() < Constants.Defaults.PASSWORD_MIN_LENGTH) {
			contextToast.show(R.string.toast_password_too_short, Toast.LENGTH_SHORT);
		} else if (StringUtils.isBlank(repeatNewPasswordView.getText().toString())) {
			contextToast.show(R.string.toast_repeat_input_password, Toast.LENGTH_SHORT);
		} else if (!StringUtils.equals(newPasswordView.getText().toString(), repeatNewPasswordView.getText().toString())) {
			contextToast.show(R.string.toast_passwords_not_match, Toast.LENGTH_SHORT);
		} else {
			if (resetPasswordTask == null) {
				resetPasswordTask = new ResetPasswordTask(this);
			}
			// Only the new password is trimmed here, matching the trimmed length check above.
			resetPasswordTask.execute(phoneNumberView.getText().toString(), verificationCodeView.getText().toString(), newPasswordView.getText()
					.toString().trim());
		}
	}

	/**
	 * Only on success does the handler start the full-interval countdown and save the current
	 * time. A failed request leaves the stored timestamp as it was.
	 */
	private RequestVerificationCodeTask getRequestVerificationCodeTask() {
		if (requestVerificationCodeTask == null) {
			requestVerificationCodeTask = new RequestVerificationCodeTask(this, "forgot") {
				@Override
				protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
					contextToast.show(R.string.toast_quest_verification_code_succeeded, Toast.LENGTH_SHORT);
					requestVerificationCodeView.start(Constants.Defaults.REQUEST_VERIFICATION_CODE_INTERVAL);
					prefHelper.savePrivate(System.currentTimeMillis(), "last_request_verification_code_timestamp");
				}
			};
		}
		return requestVerificationCodeTask;
	}

	/**
	 * An invalid number still opens the screen, just without a prefilled phone field. The result
	 * comes back to the caller under the RESET_PASSWORD_ACTIVITY request code.
	 */
	public static void startFrom(Activity activity, String phoneNumber) {
		Intent intent = new Intent(activity, ForgotPasswordActivity.class);
		if (android.util.Patterns.PHONE.matcher(phoneNumber).matches()) {
			intent.putExtra("phoneNumber", phoneNumber);
		}
		activity.startActivityForResult(intent, Constants.RequestCode.RESET_PASSWORD_ACTIVITY);
	}

	/**
	 * The request parameters live in fields because call() takes no arguments. They are set by
	 * execute(String, String, String).
	 */
	private class ResetPasswordTask extends ProgressAsyncTask {

		private String phoneNumber;
		private String verificationCode;
		private String newPassword;

		protected ResetPasswordTask(Activity activity) {
			super(activity);
		}

		@Override
		public JsonNode call() throws Exception {
			// The three values are posted to "reset_pwd" under the keys pno, code and pwd.
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("pno", phoneNumber);
			httpParams.put("code", verificationCode);
			httpParams.put("pwd", newPassword);
			httpHelper.setNoCookie(true);
			return httpHelper.post("reset_pwd", httpParams);
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
			ContextToast.show(context, R.string.toast_reset_password_succeeded, Toast.LENGTH_SHORT);
			PreferencesHelper.put(context, true, "notify_upload_contacts");

			// finish
			Intent intent = new Intent();
			// Returning the number with RESULT_OK lets the calling activity reuse it after this
			// screen closes.
			intent.putExtra("phoneNumber", phoneNumber);
			ForgotPasswordActivity.this.setResult(Activity.RESULT_OK, intent);
			ForgotPasswordActivity.this.finish();
		}

		@Override
		protected void onClientError(int status, int code, String msg) {
			// A non-empty message from the server is shown as it is. Otherwise a generic failure
			// text is shown.
			if (StringUtils.isEmpty(msg)) {
				contextToast.show(R.string.toast_reset_password_failed, Toast.LENGTH_SHORT);
			} else {
				contextToast.show(msg, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_reset_password_failed, Toast.LENGTH_SHORT);
		}

		/**
		 * The fields must be assigned before execute() so that call() reads the current values.
		 */
		public void execute(String phoneNumber, String verificationCode, String newPassword) {
			this.phoneNumber = phoneNumber;
			this.verificationCode = verificationCode;
			this.newPassword = newPassword;
			execute();
		}

	}
}
