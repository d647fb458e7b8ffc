package com.qualeto.android.mimi.ui.activities.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.entities.authenticator.Country;
import com.qualeto.android.mimi.models.result.TextResult;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.EventReporter;

/**
 * Sign-in screen in two modes: 1 signs in with phone and password, 2 signs up. A sign up the
 * server answers with a code request goes on to VerificationActivity; a verification code passed
 * in by start is sent along with the sign up.
 */
public class AuthenticatorActivity extends BaseMimiActivity implements View.OnClickListener {

	public static final int MODE_LOGIN = 1;
	public static final int MODE_REGISTER = 2;

	private int mode;
	private String verificationCode;

	private TextView regionNameView;
	private TextView regionCodeView;
	private EditText phoneNumberField;
	private EditText passwordField;
	private Button commitButton;
	private TextView forgotPasswordView;
	private TextView protocolView;

	public static Intent createIntent(Context context, int mode) {
		Intent intent = new Intent(context, AuthenticatorActivity.class);
		intent.putExtra("mode", mode);
		return intent;
	}

	public static void start(Context context, int mode) {
		context.startActivity(createIntent(context, mode));
	}

	public static void startFrom(Context context, int mode) {
		start(context, mode);
	}

	/**
	 * Opens the sign up with the number filled in; the code already received is sent with it.
	 */
	public static void start(Context context, String phoneNumber, String verificationCode) {
		Intent intent = createIntent(context, MODE_REGISTER);
		intent.putExtra("phoneNumber", phoneNumber);
		intent.putExtra("verificationCode", verificationCode);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authenticator);
		mode = getIntent().getIntExtra("mode", MODE_LOGIN);
		verificationCode = getIntent().getStringExtra("verificationCode");

		regionNameView = (TextView) findViewById(R.id.region_name);
		regionCodeView = (TextView) findViewById(R.id.region_code);
		phoneNumberField = (EditText) findViewById(R.id.phone_number);
		passwordField = (EditText) findViewById(R.id.password);
		commitButton = (Button) findViewById(R.id.commit);
		forgotPasswordView = (TextView) findViewById(R.id.forgot_password);
		protocolView = (TextView) findViewById(R.id.protocol);

		findViewById(R.id.region).setOnClickListener(this);
		commitButton.setOnClickListener(this);
		forgotPasswordView.setOnClickListener(this);
		protocolView.setOnClickListener(this);

		boolean login = mode == MODE_LOGIN;
		setTitle(login ? R.string.login : R.string.register);
		commitButton.setText(login ? R.string.login : R.string.register);
		forgotPasswordView.setVisibility(login ? View.VISIBLE : View.GONE);
		protocolView.setVisibility(login ? View.GONE : View.VISIBLE);

		String phoneNumber = getIntent().getStringExtra("phoneNumber");
		if (phoneNumber != null) {
			phoneNumberField.setText(phoneNumber);
		}
		showCountry(Country.DEFAULT);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A requested verification code is reported on the event bus while the screen is shown.
		EventBusUtils.ensureRegistered(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBusUtils.unregisterIfRegistered(this);
	}

	@Override
	protected void exitActivity() {
		EventReporter.onEvent(EventReporter.TrackEvent.REGISTER_CLICK_ON_HOME);
		super.exitActivity();
	}

	@Override
	public void onBackPressed() {
		EventReporter.onEvent(EventReporter.TrackEvent.REGISTER_CLICK_ON_BACK);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.region:
				EventReporter.onEvent(EventReporter.TrackEvent.REGISTER_CLICK_ON_REGION);
				RegionSelectionActivity.start(this);
				break;
			case R.id.commit:
				commit();
				break;
			case R.id.forgot_password:
				ForgotPasswordActivity.start(this, phoneNumberField.getText().toString());
				break;
			case R.id.protocol:
				EventReporter.onEvent(EventReporter.TrackEvent.REGISTER_CLICK_ON_PROTOCOL);
				WebViewActivity.startWithUrl(this, getString(R.string.protocol_link), false);
				break;
		}
	}

	private void commit() {
		String phoneNumber = phoneNumberField.getText().toString();
		String password = passwordField.getText().toString();
		// The checks stop at the first failure, each with its own toast.
		if (!Patterns.PHONE.matcher(phoneNumber).matches()) {
			toastHelper.showResText(R.string.toast_invalid_phone_numbers, Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(password)) {
			toastHelper.showResText(R.string.toast_input_password, Toast.LENGTH_SHORT);
		} else if (password.length() < 6) {
			toastHelper.showResText(R.string.toast_password_too_short, Toast.LENGTH_SHORT);
		} else if (mode == MODE_LOGIN) {
			HandlerRegistry.getInstance().getAuthController().login(this, phoneNumber, password);
		} else {
			EventReporter.onEvent(EventReporter.TrackEvent.REGISTER_CLICK_ON_REGISTER);
			HandlerRegistry.getInstance().getAuthController().register(this, phoneNumber, password, verificationCode);
		}
	}

	/**
	 * Delivered when the sign up needed a verification code and it was requested.
	 */
	public void onEventMainThread(TextResult result) {
		if (result.isSuccess()) {
			toastHelper.showResText(R.string.toast_quest_verification_code_succeeded, Toast.LENGTH_SHORT);
			appContainer.getUserSettingsCache().updateLastRequestVerificationCodeTimestamp();
			VerificationActivity.start(this, result.getText(), passwordField.getText().toString());
		} else {
			toastHelper.showResText(R.string.toast_quest_verification_code_failed, Toast.LENGTH_SHORT);
		}
	}

	private void showCountry(Country country) {
		regionNameView.setText(country.getName());
		regionCodeView.setText(country.getCode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 6) {
			showCountry((Country) data.getParcelableExtra("country"));
		}
	}
}
