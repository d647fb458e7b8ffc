/*
 * First step of resetting a password: the user enters a phone number, requests a verification
 * code, types it in and moves on. The request button is enabled only while the phone field is
 * non-blank. After a successful request it runs a 30 second countdown, which is resumed from a
 * stored timestamp when the view is recreated. Request outcomes arrive as TextResult events once
 * the fragment has registered on the event bus in onResume. Next step validates the fields and
 * hands phone, code and region code to a host that implements NextStepCallback.
 */
package com.qualeto.android.mimi.ui.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.authenticator.Country;
import com.qualeto.android.mimi.models.entities.authenticator.NextStepCallback;
import com.qualeto.android.mimi.models.result.TextResult;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownTimerView;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.util.Constants;

import org.apache.commons.lang.StringUtils;

public class ResetPasswordVerifyCodeFragment extends BaseFragment implements View.OnClickListener {
    private EditText phoneField;
    private CountDownTimerView requestCodeView;
    private EditText codeField;
    private RelativeLayout codeLayout;
    private Button nextStepButton;
    private ToastHelper toaster;
    private LinearLayout regionLayout;
    private TextView regionName;
    private TextView regionCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password_verify_code, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView, so these fields stay null until
        // onActivityCreated has run.
        phoneField = (EditText) getView().findViewById(R.id.phone_number);
        codeLayout = (RelativeLayout) getView().findViewById(R.id.request_verification_code_layout);
        requestCodeView = (CountDownTimerView) getView().findViewById(R.id.request_verification_code);
        codeField = (EditText) getView().findViewById(R.id.verification_code);
        nextStepButton = (Button) getView().findViewById(R.id.next_step);
        toaster = new ToastHelper(getActivity());
        regionLayout = (LinearLayout) getView().findViewById(R.id.region);
        regionName = (TextView) getView().findViewById(R.id.region_name);
        regionCode = (TextView) getView().findViewById(R.id.region_code);

        requestCodeView.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);

        codeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus on the code field restyles its surrounding layout, keeping that layout's
                // padding.
                AppUtils.setBackgroundResourceKeepPadding(codeLayout, hasFocus ? R.drawable.textfield_focused_holo_light
                        : R.drawable.textfield_default_holo_light);
            }
        });

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checked after every edit, so a blank or whitespace-only number disables the
                // request button.
                requestCodeView.setEnabled(StringUtils.isNotBlank(phoneField.getText().toString()));
            }
        });

        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus on the phone field restyles the region layout rather than the field
                // itself.
                AppUtils.setBackgroundResourceKeepPadding(regionLayout, hasFocus ? R.drawable.textfield_subfield_focused_holo_light : R.drawable.textfield_subfield_holo_light);
            }
        });

        // Gives the countdown view the same non-blank test that the text watcher uses.
        requestCodeView.setEnableCondition(new CountDownTimerView.EnableCondition() {
            @Override
            public boolean canEnable() {
                return StringUtils.isNotBlank(phoneField.getText().toString());
            }
        });

        long lastRequestTimestamp = AppModels.getInstance().getPreferenceStore().getUserValue(long.class, "last_request_verification_code_timestamp", 0L);
        // A stored value of 0 means no request has been recorded, so the plain label is shown.
        if (lastRequestTimestamp != 0) {
            // Resume the 30 second countdown if a code was requested recently
            long remaining = 30000L - (System.currentTimeMillis() - lastRequestTimestamp);
            // For example, a request 12 s ago gives 30000 - 12000 = 18000, so the countdown
            // restarts at 18 s. One 45 s ago gives -15000, so the plain label is shown instead.
            if (remaining > 0) {
                requestCodeView.start(remaining);
            } else {
                requestCodeView.setText(R.string.get_verification_code);
            }
        } else {
            requestCodeView.setText(R.string.get_verification_code);
        }

        // Every new view starts with the default country; a different region is shown only after
        // onActivityResult delivers one.
        showCountry(Country.DEFAULT);
    }

    private void showCountry(Country country) {
        regionName.setText(country.getName());
        regionCode.setText(country.getCode());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume but unregistered only in onDestroy, so results posted while the
        // fragment is paused are still handled.
        EventBusUtils.ensureRegistered(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregisterIfRegistered(this);
    }

    public void onEventMainThread(TextResult result) {
        // Success shows a toast, starts the full 30 s countdown and records the request time
        // through the user settings cache. Failure only shows a toast and leaves the button as it
        // is.
        if (result.isSuccess()) {
            toaster.showResText(R.string.toast_quest_verification_code_succeeded, Toast.LENGTH_SHORT);
            requestCodeView.start(30 * 1000);
            mimiModel.getUserSettingsCache().updateLastRequestVerificationCodeTimestamp();
        } else {
            toaster.showResText(R.string.toast_quest_verification_code_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.request_verification_code:
                requestVerificationCode();
                break;

            case R.id.next_step:
                goToNextStep();
                break;

            default:
                break;
        }
    }

    private void requestVerificationCode() {
        // The number must match the platform phone pattern before the auth controller is asked for
        // a code. The host must be a BaseMimiActivity for the cast.
        if (!Patterns.PHONE.matcher(phoneField.getText().toString()).matches()) {
            toaster.showResText(R.string.toast_invalid_phone_numbers, Toast.LENGTH_SHORT);
            return;
        }
        HandlerRegistry.getInstance().getAuthController().requestVerifyCode((BaseMimiActivity) getActivity(), phoneField.getText().toString());
    }

    /**
     * Checks run in order and stop at the first failure: blank phone, then phone not matching the
     * pattern, then blank code. If the host does not implement NextStepCallback, nothing further
     * happens on valid input.
     */
    private void goToNextStep() {
        final String phoneNumber = this.phoneField.getText().toString();
        String code = this.codeField.getText().toString();
        if (StringUtils.isBlank(phoneNumber)) {
            toaster.showResText(R.string.toast_input_phone_number, Toast.LENGTH_SHORT);
            return;
        }

        if (!Patterns.PHONE.matcher(phoneNumber).matches()) {
            toaster.showResText(R.string.toast_invalid_phone_numbers, Toast.LENGTH_SHORT);
            return;
        }

        if (StringUtils.isBlank(code)) {
            toaster.showResText(R.string.toast_input_verification_code, Toast.LENGTH_SHORT);
            return;
        }
        if (getActivity() instanceof NextStepCallback) {
            ((NextStepCallback) getActivity()).onNextStep(phoneNumber, code, regionCode.getText().toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case Constants.RequestCode.REGION_SELECTION_ACTIVITY: {
                // The picked country replaces the shown region name and code; that code is what
                // goToNextStep passes on.
                Country country = data.getParcelableExtra("country");
                showCountry(country);
                return;
            }
            default:
                break;
        }
    }
}
