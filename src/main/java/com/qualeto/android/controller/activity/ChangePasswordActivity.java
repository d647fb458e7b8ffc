/*
 * Lets a signed-in user change their password. clickOnCommit checks the three input fields and,
 * when every check passes, hands the current and new passwords to one reused ChangePasswordTask.
 * The task posts them to the change_pwd endpoint. On success it saves the cookie from the response
 * extras into the persisted app user info and closes the screen. Failed checks, server errors and
 * client errors are reported through toasts.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.authenticator.AuthenticatorActivity;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class ChangePasswordActivity extends TrackedRoboActivity {

	@InjectView(R.id.current_password)
	private EditText currentPasswordView;
	@InjectView(R.id.new_password)
	private EditText newPasswordView;
	@InjectView(R.id.new_password_confirmation)
	private EditText newPasswordConfirmationView;

	@Inject
	private ContextToast contextToast;
	private ChangePasswordTask changePasswordTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_password);
	}

	/**
	 * The checks run in a fixed order and stop at the first failure, so each tap shows at most one
	 * toast. The current password is used exactly as typed, while the new password and its
	 * confirmation are trimmed first: a new password of "  abc  " is length-checked and compared
	 * as "abc".
	 */
	public void clickOnCommit(View view) {
		String currentPassword = currentPasswordView.getText().toString();
		String newPassword = newPasswordView.getText().toString().trim();
		String newPasswordConfirmation = newPasswordConfirmationView.getText().toString().trim();

		if (StringUtils.isBlank(currentPassword)) {
			contextToast.show(R.string.toast_input_current_password, Toast.LENGTH_SHORT);
		} else if (StringUtils.isBlank(newPassword)) {
			contextToast.show(R.string.toast_input_new_password, Toast.LENGTH_SHORT);
		} else if (newPassword.length() < Constants.Defaults.PASSWORD_MIN_LENGTH) {
			contextToast.show(R.string.toast_input_new_password_too_short, Toast.LENGTH_SHORT);
		} else if (StringUtils.isBlank(newPasswordConfirmation)) {
			contextToast.show(R.string.toast_input_new_password_confirmation, Toast.LENGTH_SHORT);
		} else if (!StringUtils.equals(newPassword, newPasswordConfirmation)) {
			contextToast.show(R.string.toast_passwords_not_match, Toast.LENGTH_SHORT);
		} else {
			// The task is created once and then reused; its two-argument execute cancels any
			// earlier run before starting again.
			if (changePasswordTask == null) {
				changePasswordTask = new ChangePasswordTask(this);
			}
			changePasswordTask.execute(currentPassword, newPassword);
		}
	}

	public static void startFrom(Context context) {
		context.startActivity(new Intent(context, ChangePasswordActivity.class));
	}

	private static class ChangePasswordTask extends ProgressAsyncTask {

		private String currentPassword;
		private String newPassword;

		protected ChangePasswordTask(Activity activity) {
			super(activity);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("opwd", currentPassword);
			httpParams.put("npwd", newPassword);

			return httpHelper.post("change_pwd", httpParams);
		}

		/**
		 * A reply counts as a success only if the extras hold a Set-Cookie text value; without
		 * one, a server error toast is shown and the screen stays open. With a cookie, the finally
		 * block finishes the activity whether or not saving the user info works, and a broken user
		 * info file sends the user to the authenticator screen.
		 */
		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras, Future<Void> future) throws Exception {
			if (future.isCancelled()) return;

			String cookie = null;
			if (extras != null) {
				JsonNode cookieNode = extras.get("Set-Cookie");
				if (cookieNode != null) cookie = cookieNode.textValue();
			}
			if (cookie == null) {
				contextToast.show(R.string.toast_server_error, Toast.LENGTH_LONG);
			} else {
				try {
					UserService.AppUserInfo userInfo = userService.getAppUserInfo();
					userInfo.setCookie(cookie);
					userService.persistentUserInfo(userInfo);
				} catch (JacksonMapper.JacksonException e) {
					logger.warn("app_user_info file is broken.", e);
					AuthenticatorActivity.startFrom(context, 1);
				} finally {
					((Activity) context).finish();
				}
				ContextToast.show(context, R.string.toast_change_password_succeeded, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_change_password_failed, Toast.LENGTH_SHORT);
		}

		@Override
		protected void onClientError(int statusCode, int errorCode, String errorMessage) {
			if (errorMessage != null) {
				contextToast.show(errorMessage, Toast.LENGTH_SHORT);
			} else {
				super.onClientError(statusCode, errorCode, errorMessage);
			}
		}

		/**
		 * The fields are set after cancel() and before execute(), so call() on the new run sends
		 * this pair of passwords.
		 */
		public void execute(String currentPassword, String newPassword) {
			cancel();
			this.currentPassword = currentPassword;
			this.newPassword = newPassword;
			execute();
		}
	}
}
