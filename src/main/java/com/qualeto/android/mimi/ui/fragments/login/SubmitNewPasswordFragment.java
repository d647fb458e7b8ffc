/*
 * Second step of resetting a password: the user types a new password twice. Once the input passes
 * validation, it is sent with the phone number and verification code received through newInstance
 * in a ResetPasswordTask. On success the host activity finishes with RESULT_OK and the phone
 * number in its result intent.
 */
package com.qualeto.android.mimi.ui.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.task.ResetPasswordTask;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.util.ToastHelper;

import org.apache.commons.lang.StringUtils;

public class SubmitNewPasswordFragment extends BaseFragment implements View.OnClickListener {
    private EditText newPasswordField;
    private EditText repeatPasswordField;
    private Button submitButton;
    private ResetPasswordTask submitRequest;
    private String phoneNumber;
    private String verificationCode;
    private ToastHelper toaster;

    /**
     * The phone number and code go into the fragment's arguments, so they are kept when the
     * fragment is re-created; onActivityCreated reads them back.
     */
    public static SubmitNewPasswordFragment newInstance(String phoneNumber, String verificationCode) {
        SubmitNewPasswordFragment fragment = new SubmitNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString("phoneNumber", phoneNumber);
        args.putString("code", verificationCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_submit_new_password, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        newPasswordField = (EditText) getView().findViewById(R.id.new_password);
        repeatPasswordField = (EditText) getView().findViewById(R.id.repeat_new_password);
        submitButton = (Button) getView().findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        phoneNumber = getArguments().getString("phoneNumber");
        verificationCode = getArguments().getString("code");
        toaster = new ToastHelper(getActivity());
    }

    /**
     * Only the submit button has this listener, so the view id is not checked.
     */
    @Override
    public void onClick(View view) {
        // Checks stop at the first failure: blank password, trimmed length below 6 ("  ab12  "
        // trims to 4 characters and is rejected), blank repeat, then untrimmed texts that differ.
        if (StringUtils.isBlank(newPasswordField.getText().toString())) {
            toaster.showResText(R.string.toast_input_password, Toast.LENGTH_SHORT);
        } else if (newPasswordField.getText().toString().trim().length() < 6
                ) {
            toaster.showResText(R.string.toast_password_too_short, Toast.LENGTH_SHORT);
        } else if (StringUtils.isBlank(repeatPasswordField.getText().toString())) {
            toaster.showResText(R.string.toast_repeat_input_password, Toast.LENGTH_SHORT);
        } else if (!StringUtils.equals(newPasswordField.getText().toString(), repeatPasswordField.getText().toString())) {
            toaster.showResText(R.string.toast_passwords_not_match, Toast.LENGTH_SHORT);
        } else {
            // The task is built on the first valid submit and reused on later clicks.
            if (submitRequest == null) {
                submitRequest = new ResetPasswordTask(getActivity()) {
                    @Override
                    protected void onPayload(final JsonNode results, JsonNode state) {
                        super.onPayload(results, state);
                        mimiModel.getUserSettingsCache().setNotifyUploadContacts(true);
                        // Hands the phone number back with RESULT_OK and closes the host activity.
                        Intent intent = new Intent();
                        intent.putExtra("phoneNumber", SubmitNewPasswordFragment.this.phoneNumber);
                        SubmitNewPasswordFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
                        SubmitNewPasswordFragment.this.getActivity().finish();
                    }
                };
            }
            // The password is sent trimmed, but the match check compared the untrimmed texts, so
            // both fields must agree including spaces.
            submitRequest.resetPassword(phoneNumber, verificationCode, newPasswordField.getText().toString().trim());
        }
    }

}
