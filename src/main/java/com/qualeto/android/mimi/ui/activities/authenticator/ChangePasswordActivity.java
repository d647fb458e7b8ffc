/*
 * Lets a signed-in user change their password. The form checks its three fields locally, and then
 * an inner background task posts the old and new password to change_pwd. On a reply with a cookie
 * header, the task stores that cookie in the user info, logs in again with it and closes the
 * screen. A wrong-password code from the server offers a path to the reset screen. Other server
 * messages appear as toasts.
 */
package com.qualeto.android.mimi.ui.activities.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

public class ChangePasswordActivity extends BaseMimiActivity implements View.OnClickListener {

    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextView forgotPasswordView;
    private Button commitButton;

    /**
     * Created on the first valid commit and reused afterwards; it holds the passwords of the
     * latest request.
     */
    private ChangePasswordRequest changePasswordTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initViews();
    }

    private void initViews() {
        oldPasswordField = (EditText) findViewById(R.id.current_password);

        newPasswordField = (EditText) findViewById(R.id.new_password);

        confirmPasswordField = (EditText) findViewById(R.id.new_password_confirmation);

        forgotPasswordView = (TextView) findViewById(R.id.forgot_password);

        commitButton = (Button) findViewById(R.id.commit);
        commitButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
    }

    public void clickOnCommit() {
        // The old password is used exactly as typed, while both new entries are trimmed, so spaces
        // around a new password are dropped before the length and match checks.
        final String oldPassword = oldPasswordField.getText().toString();
        final String newPassword = newPasswordField.getText().toString().trim();
        final String newPasswordConfirm = confirmPasswordField.getText().toString().trim();

        // Checks run in a fixed order and stop at the first failure with one toast; for example, a
        // new password "abc12" with a blank confirmation fails the length rule first, because 5 <
        // 6.
        if (StringUtils.isBlank(oldPassword)) {
            toastHelper.showResText(R.string.toast_input_current_password, Toast.LENGTH_SHORT);
            return;
        }
        if (StringUtils.isBlank(newPassword)) {
            toastHelper.showResText(R.string.toast_input_new_password, Toast.LENGTH_SHORT);
            return;
        }
        if (newPassword.length() < 6) {
            toastHelper.showResText(R.string.toast_input_new_password_too_short, Toast.LENGTH_SHORT);
            return;
        }
        if (StringUtils.isBlank(newPasswordConfirm)) {
            toastHelper.showResText(R.string.toast_input_new_password_confirmation, Toast.LENGTH_SHORT);
            return;
        }
        if (!StringUtils.equals(newPassword, newPasswordConfirm)) {
            toastHelper.showResText(R.string.toast_passwords_not_match, Toast.LENGTH_SHORT);
            return;
        }
        if (changePasswordTask == null) {
            changePasswordTask = new ChangePasswordRequest(this);
        }
        changePasswordTask.changePassword(oldPassword, newPassword);
    }

    public void clickOnForgotPassword() {
        // This screen finishes before the reset screen starts, so going back from there does not
        // return here.
        finish();
        ForgotPasswordActivity.start(this, "");
    }

    @Override
    public void onClick(View v) {
        // Both views share this listener, so the view id picks the action; clicks from any other
        // view are ignored.
        if (v.getId() == R.id.forgot_password) {
            clickOnForgotPassword();
        } else if (v.getId() == R.id.commit) {
            clickOnCommit();
        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, ChangePasswordActivity.class));
    }

    /**
     * call posts the form built from the fields that changePassword sets, and onData,
     * onServerMessage and onFailure are its outcome callbacks.
     */
    private class ChangePasswordRequest extends ActivityTask {
        private String oldPassword;
        private String newPassword;

        @Override
        public Object call() {
            return buildRequest();
        }

        protected ChangePasswordRequest(Activity context) {
            super(context);
        }

        public JsonNode buildRequest() {
            Map<String, Object> obj = new HashMap<>();
            obj.put("opwd", oldPassword);
            obj.put("npwd", newPassword);
            return api.postForm("change_pwd", obj);
        }

        @Override
        protected void onData(JsonNode httpContent, JsonNode headers, Future<Void> resultFuture) {
            // A cancelled request, such as one replaced by a newer changePassword call, leaves the
            // screen untouched.
            if (resultFuture.isCancelled())
                return;

            // The server issues a new session cookie once the password has changed
            if (headers != null && headers.has("Set-Cookie")) {
                String cookie = headers.get("Set-Cookie").textValue();
                // If reading the user info or logging in throws, the login screen is opened
                // instead; in both cases finally closes this screen, and the success toast below
                // is still shown.
                try {
                    UserService.AppUserInfo info = AppModels.getInstance().getUserService().getAppUserInfo();
                    info.setCookie(cookie);
                    AppModels.getInstance().getUserService().login(info);
                } catch (Exception e) {
                    logger.warn("update cookie err", e);
                    AuthenticatorActivity.start(context, AuthenticatorActivity.MODE_LOGIN);
                } finally {
                    ((Activity) context).finish();
                }
                ToastHelper.showResText(context, R.string.toast_change_password_succeeded, Toast.LENGTH_SHORT);
            } else {
                // A reply without a Set-Cookie header is treated as a server error, so no success
                // is reported.
                toastHelper.showResText(R.string.toast_server_error, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onServerMessage(int statusCode, int errorCode, String message) {
            // Only the wrong-password code opens the dialog; its negative button has no listener
            // and just dismisses it, while the positive one opens the reset screen without
            // finishing this one.
            if (errorCode == MobileErrorCode.ERROR_PASSWORD.getCode()) {
                ThemedAlertDialogBuilder dialogBuilder = new ThemedAlertDialogBuilder(getContext(), getContext().getResources().getDisplayMetrics(), eventBus);
                dialogBuilder.setMessage(R.string.reset_password_message);
                dialogBuilder.setNegativeButton(R.string.cancel, null);
                dialogBuilder.setPositiveButton(R.string.reset_password_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ForgotPasswordActivity.start(ChangePasswordActivity.this, "");
                    }
                });
                dialogBuilder.show();
            } else {
                toastHelper.showText(message, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onFailure(Exception e) {
            toastHelper.showResText(R.string.toast_change_password_failed, Toast.LENGTH_SHORT);
        }

        public void changePassword(String oldPassword, String newPassword) {
            // Any previous run is cancelled before the fields are overwritten, so a second tap
            // sends only the latest passwords.
            cancel();
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;

            execute();
        }
    }
}
