/*
 * Runs a two-step password reset for a phone number: the user first requests a verification code,
 * then submits that code with a new password. onCreate wires the input views and restores the
 * request countdown from a timestamp in prefHelper, which the request task's success handler
 * writes. clickOnGetVerificationCode and clickOnCommit validate the input and start the two tasks.
 * ResetPasswordTask posts to the server and, on success, hands the phone number back to the caller
 * through the activity result and finishes. startFrom opens the screen and may supply a phone
 * number.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.RequestVerificationCodeTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownTimerView;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import com.fasterxml.jackson.databind.JsonNode;

import roboguice.inject.InjectView;

public class ResetPasswordActivity extends TrackedThemeRoboActivity {

    /**
     * Minimum wait between code requests. 120000 ms is two minutes; it is both the countdown
     * length and the base for the remaining wait computed in onCreate.
     */
    private static final long REQUEST_INTERVAL_IN_MILLIS = 120000;

    @InjectView(R.id.request_verification_code)
    private CountDownTimerView requestVerificationCodeView;

    @Inject
    private ContextToast contextToast;

    /**
     * Created lazily by getRequestVerificationCodeTask and then reused for every later request.
     */
    private RequestVerificationCodeTask requestVerificationCodeTask;
    /**
     * Created on the first commit that passes validation and reused for later commits.
     */
    private ResetPasswordTask resetPasswordTask;

    @InjectView(R.id.request_verification_code_layout)
    private RelativeLayout verificationCodeLayout;

    @InjectView(R.id.phone_number)
    private EditText phoneNumberView;
    @InjectView(R.id.verification_code)
    private EditText verificationCodeView;
    @InjectView(R.id.new_password)
    private EditText newPasswordView;
    @InjectView(R.id.repeat_new_password)
    private EditText repeatNewPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.older_activity_reset_password);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Swaps the background of the surrounding layout rather than the field itself, so the code
        // field and the request button are highlighted together.
        verificationCodeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Utils.updateViewBackgroundResource(verificationCodeLayout
                        , hasFocus ? R.drawable.textfield_subfield_focused_holo_light : R.drawable.textfield_subfield_holo_light);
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
                // Runs after every edit, so the request button stays enabled only while the phone
                // field holds non-whitespace text.
                requestVerificationCodeView.setEnabled(StringUtils.isNotBlank(phoneNumberView.getText().toString()));
            }
        });

        // Gives the countdown view the same non-blank rule that the text watcher applies.
        requestVerificationCodeView.setEnableCondition(new CountDownTimerView.EnableCondition() {
            @Override
            public boolean canEnable() {
                return StringUtils.isNotBlank(phoneNumberView.getText().toString());
            }
        });

        // Pre-fills the phone number from the launch extras or saved state; startFrom only adds it
        // when it matches Patterns.PHONE.
        Bundle bundle = Utils.getExtras(savedInstanceState, this);
        if (bundle != null) {
            String phoneNumber = bundle.getString("phoneNumber");
            phoneNumberView.setText(phoneNumber);
        }

        // A stored 0 means no code was ever requested. Otherwise the remaining wait is the
        // interval minus the elapsed time: a request 30000 ms ago gives 120000 - 30000 = 90000 ms
        // of countdown, while one 150000 ms ago gives -30000 and the button shows its normal
        // label.
        long lastTimeRequestVerificationCode = prefHelper.get(long.class, R.id.last_request_verification_code_timestamp, 0L);
        if (lastTimeRequestVerificationCode != 0) {
            long lastTimeInterval = System.currentTimeMillis() - lastTimeRequestVerificationCode;
            long timeLeft = REQUEST_INTERVAL_IN_MILLIS - lastTimeInterval;
            if (timeLeft > 0) {
                requestVerificationCodeView.start(timeLeft);
            } else {
                requestVerificationCodeView.setText(R.string.get_verification_code);
            }
        } else {
            requestVerificationCodeView.setText(R.string.get_verification_code);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes this screen; super still runs for any other item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getNightTheme() {
        // TODO 是否需要夜间模式
        return 0;
    }

    public void clickOnGetVerificationCode(View view) {
        // The whole text must match the platform's Patterns.PHONE regex before a request is sent.
        boolean phoneNumberValid = Patterns.PHONE.matcher(phoneNumberView.getText().toString()).matches();
        if (!phoneNumberValid) {
            contextToast.show(R.string.toast_invalid_phone_numbers, Toast.LENGTH_SHORT);
        } else {
            getRequestVerificationCodeTask().execute(phoneNumberView.getText().toString());
        }
    }

    public void clickOnCommit(View view) {
        // The checks run in this order and only the first failure is toasted, so the user fixes
        // one field at a time.
        if (StringUtils.isBlank(phoneNumberView.getText().toString())) {
            contextToast.show(R.string.toast_input_phone_number, Toast.LENGTH_SHORT);
        } else if (!Patterns.PHONE.matcher(phoneNumberView.getText().toString()).matches()) {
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
            resetPasswordTask.execute(phoneNumberView.getText().toString(), verificationCodeView.getText().toString(), newPasswordView.getText().toString().trim());
        }
    }

    /**
     * Returns one lazily created task bound to "forgot". Its success handler starts the full
     * countdown and stores the current time, so a restarted activity can resume the wait in
     * onCreate.
     */
    private RequestVerificationCodeTask getRequestVerificationCodeTask() {
        if (requestVerificationCodeTask == null) {
            requestVerificationCodeTask = new RequestVerificationCodeTask(this, "forgot") {
                @Override
                protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
                    contextToast.show(R.string.toast_quest_verification_code_succeeded, Toast.LENGTH_SHORT);
                    requestVerificationCodeView.start(REQUEST_INTERVAL_IN_MILLIS);
                    ResetPasswordActivity.this.prefHelper.save(System.currentTimeMillis(), R.id.last_request_verification_code_timestamp);
                }
            };
        }
        return requestVerificationCodeTask;
    }

    /**
     * Sends the phone number, code and new password. execute(String, String, String) stores them
     * in fields before starting the task so that call() can read them.
     */
    private class ResetPasswordTask extends ProgressAsyncTask {

        private String phoneNumber;
        private String verificationCode;
        private String newPassword;

        protected ResetPasswordTask(Activity context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            // Request keys are pno, code and pwd, posted to reset_pwd after httpHelper's no-cookie
            // flag is set.
            Map<String, Object> httpParams = new HashMap<>();
            httpParams.put("pno", phoneNumber);
            httpParams.put("code", verificationCode);
            httpParams.put("pwd", newPassword);
            httpHelper.setNoCookie(true);
            return httpHelper.post("reset_pwd", httpParams);
        }

        @Override
        protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
            // On success a flag is saved under notify_upload_contacts, and the phone number goes
            // back to the caller with RESULT_OK before the activity finishes.
            ContextToast.show(context, R.string.toast_reset_password_succeeded, Toast.LENGTH_SHORT);
            ResetPasswordActivity.this.prefHelper.save(true, R.id.notify_upload_contacts);
            Intent intent = new Intent();
            intent.putExtra("phoneNumber", phoneNumber);
            ResetPasswordActivity.this.setResult(RESULT_OK, intent);
            ResetPasswordActivity.this.finish();
        }

        @Override
        protected void onClientError(int httpStatusCode, int errorCode, String errorMessage) {
            // A server-provided message is shown as is; a null or empty one falls back to the
            // generic failure text.
            if (StringUtils.isEmpty(errorMessage)) {
                contextToast.show(R.string.toast_reset_password_failed, Toast.LENGTH_SHORT);
            } else {
                contextToast.show(errorMessage, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            // Any other exception in the task only produces the generic failure toast.
            contextToast.show(R.string.toast_reset_password_failed, Toast.LENGTH_SHORT);
        }

        /**
         * The fields must be assigned before execute() so the background call sees this attempt's
         * values.
         */
        public void execute(String phoneNumber, String verificationCode, String newPassword) {
            this.phoneNumber = phoneNumber;
            this.verificationCode = verificationCode;
            this.newPassword = newPassword;
            execute();
        }
    }

    /**
     * Opens the screen for a result under request_code_reset_password_activity. A number that
     * fails Patterns.PHONE is dropped, so the field starts empty.
     */
    public static void startFrom(Activity activity, String phoneNumber) {
        Intent intent = new Intent(activity, ResetPasswordActivity.class);
        if (Patterns.PHONE.matcher(phoneNumber).matches()) {
            intent.putExtra("phoneNumber", phoneNumber);
        }
        activity.startActivityForResult(intent, R.id.request_code_reset_password_activity);
    }
}
