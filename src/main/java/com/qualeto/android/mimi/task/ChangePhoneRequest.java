/*
 * Changes the account's phone number by posting the password, the new number, a verification code
 * and a flag to "change-pno". setParams stores the four values and starts the task.
 * onServerMessage turns two server error codes into dialogs, and any other code into a toast of
 * the server's message. For an already-registered number, the dialog's continue button calls
 * setParams again with the same values and the flag set to true, which asks the server to delete
 * the data held by the new number. For a wrong password, the dialog offers a password reset.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.authenticator.ForgotPasswordActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.HashMap;
import java.util.Map;

public class ChangePhoneRequest extends ActivityTask{

    private String newPhone;
    private String password;
    private String code;
    /**
     * Sent as "deleteNewPnoData"; false on the first attempt from callers, and true only when
     * resent from the registered-number dialog.
     */
    private boolean deleteNewPhoneData;

    @Override
    public Object call() {
        return buildBody();
    }

    protected ChangePhoneRequest(Activity context) {
        super(context);
    }

    public void setParams(String newPhone, String password, String code, boolean deleteNewPhoneData){
        this.newPhone = newPhone;
        this.password = password;
        this.code = code;
        this.deleteNewPhoneData = deleteNewPhoneData;
        // Unlike the other setters in this package it calls super.execute() directly, so any
        // override of execute in a subclass is bypassed.
        super.execute();
    }

    public JsonNode buildBody() {
        Map<String, Object> params = new HashMap<>();
        params.put("pwd", password);
        params.put("newPno", newPhone);
        params.put("code", code);
        params.put("deleteNewPnoData", deleteNewPhoneData);
        return api.postForm("change-pno", params);
    }

    @Override
    protected void onServerMessage(int statusCode, int errCode, String errMsg) {
        if (errCode == MobileErrorCode.PHONE_REGISTERED.getCode()){
            showPhoneRegisteredDialog();
        }else if (errCode == MobileErrorCode.ERROR_PASSWORD.getCode()){
            showWrongPasswordDialog();
        }else {
            ToastHelper.showText(getContext(), errMsg, Toast.LENGTH_SHORT);
        }
    }

    private void showPhoneRegisteredDialog(){
        // Both dialogs cast getContext() to BaseMimiActivity to get its event bus, so the task
        // must be built with such an activity.
        new ThemedAlertDialogBuilder(getContext(), getContext().getResources().getDisplayMetrics(), ((BaseMimiActivity) getContext()).getEventBus()).setMessage(R.string.phone_registed_message)
                .setNegativeButton(R.string.phone_registed_cancle_btn, null).setPositiveButton(R.string.phone_registed_continue_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resends the request from this same task instance with the stored number,
                        // password and code, changing only the delete flag.
                        setParams(newPhone, password, code, true);
                    }
        }).show();
    }

    private void showWrongPasswordDialog(){
        new ThemedAlertDialogBuilder(getContext(), getContext().getResources().getDisplayMetrics(), ((BaseMimiActivity) getContext()).getEventBus()).setMessage(R.string.error_password_message)
                .setNegativeButton(R.string.error_password_cancle_btn, null).setPositiveButton(R.string.error_password_reset_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cast needs the task's context to be an Activity. The number passed is the
                // account's current one, whose password was wrong, not the new one entered here.
                ForgotPasswordActivity.start((Activity)getContext(), appModel.getUserService().getAppUserInfo().getPhoneNumber());
            }
        }).show();
    }
}
