package com.qualeto.android.mimi.ui.activities.secret;

import android.widget.Toast;

import com.qualeto.android.mimi.task.OperationResult;
import com.qualeto.android.mimi.util.ToastHelper;

/**
 * On error, marks the secret deleted in the store and then closes the screen. The toast uses
 * ToastHelper, as on other paths that end the activity.
 */
class SecretActivity$9 extends SecretActivity.SecretErrorHandler {
	final SecretActivity secretActivity;
	final OperationResult.ErrorInfo errorInfo;

	SecretActivity$9(SecretActivity secretActivity, OperationResult.ErrorInfo errorInfo) {
		secretActivity.super();
		this.secretActivity = secretActivity;
		this.errorInfo = errorInfo;
	}

	@Override
	public void onError() {
		ToastHelper.showText(secretActivity, errorInfo.getMessage(), Toast.LENGTH_SHORT);
		SecretActivity.addResultFlag(secretActivity, 8);
		secretActivity.appContainer.getSecretStore().setSecretDeleted(true, secretActivity.secret);
		secretActivity.finish();
	}
}
