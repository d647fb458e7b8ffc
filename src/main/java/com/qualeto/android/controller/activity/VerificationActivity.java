/*
 * Second step of registration: shows the phone number passed in, takes the code sent to it, and
 * submits number, password and code through RegistrationTask. A 30-second countdown on the request
 * button starts at once and restarts after each successful re-request, and the button can only be
 * enabled while the shown phone number is not blank. Both back and home ask for confirmation
 * before finishing. Callers launch it through startFrom, which stores the two extras that onCreate
 * reads.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.task.RegistrationTask;
import com.qualeto.android.controller.task.RequestVerificationCodeTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownTimerView;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class VerificationActivity extends TrackedRoboActivity {
	/**
	 * The phone number uses the literal key "phoneNumber" instead; startFrom and onCreate must
	 * agree on both keys.
	 */
	private static final String EXTRA_PASSWORD = "password";
	@Inject
	private ContextToast contextToast;
	
	@InjectView(R.id.phone_number)
	private TextView phoneNumberView;
	@InjectView(R.id.verification_code)
	private EditText verificationCodeView;
	@InjectView(R.id.request_verification_code_layout)
	private RelativeLayout verificationCodeLayout;
	
	@InjectView(R.id.request_verification_code)
	private CountDownTimerView requestVerificationCodeView;

	private String phoneNumber;
	private String password;
	private RegistrationTask registrationTask;
	private RequestVerificationCodeTask requestVerificationCodeTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_verification);
		
		// Extras are read without a null check, so the activity expects to be launched through
		// startFrom.
		Bundle extras = getIntent().getExtras();
		phoneNumber = extras.getString("phoneNumber");
		password = extras.getString(EXTRA_PASSWORD);
		phoneNumberView.setText(phoneNumber);
		verificationCodeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The surrounding layout's background follows the input's focus, focused or plain.
				Utils.updateViewBackgroundResource(verificationCodeLayout, hasFocus ? R.drawable.textfield_subfield_focused_holo_light : R.drawable.textfield_subfield_holo_light);
			}
		});
		requestVerificationCodeView.setEnableCondition(new CountDownTimerView.EnableCondition() {
			
			@Override
			public boolean canEnable() {
				return StringUtils.isNotBlank(phoneNumberView.getText().toString());
			}
		});
		// 30000 ms, that is 30 seconds, before a new code can be requested.
		requestVerificationCodeView.start(30000);
	}

	@Override
	protected void onHomePressed() {
		// Home goes through the same quit confirmation as back.
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		AlertDialogBuilder builder = new AlertDialogBuilder(this, getResources().getDisplayMetrics(), eventManager);
		builder.setMessage(R.string.verification_quit_dialog_message);
		builder.setNegativeButton(R.string.verification_quit_dialog_cancel, null);
		builder.setPositiveButton(R.string.verification_quit_dialog_confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}

	public void clickOnCommit(View view){
		String verificationCode = verificationCodeView.getText().toString();
		// A code that is empty or whitespace only shows a toast and sends nothing.
		if(StringUtils.isBlank(verificationCode)){
			contextToast.show(R.string.toast_input_verification_code,Toast.LENGTH_SHORT);
		}else{
			// One registration task is created and reused for every commit.
			if(registrationTask == null){
				registrationTask = new RegistrationTask(this);
			}
			registrationTask.execute(phoneNumber, password, verificationCode);
		}
	}
	
	public void clickOnGetVerificationCode(View view){
		if(requestVerificationCodeTask == null){
			// The task requests a code from this path; the countdown restarts only after a
			// successful response.
			requestVerificationCodeTask = new RequestVerificationCodeTask(this,"register/verify_code"){

				@Override
				protected void onDataReceived(JsonNode obj, JsonNode extras) throws Exception {
					contextToast.show(R.string.toast_quest_verification_code_succeeded, Toast.LENGTH_SHORT);
					requestVerificationCodeView.start(30000);
				}
				
			};
		}
		requestVerificationCodeTask.execute(phoneNumber);
	}
	
	public static void startFrom(Context from, String phoneNumber, String password) {
		Intent intent = new Intent(from, VerificationActivity.class);
		intent.putExtra("phoneNumber", phoneNumber);
		intent.putExtra(EXTRA_PASSWORD, password);
		from.startActivity(intent);
	}
}
