package com.qualeto.android.mimi.ui.activities.secret;

import android.widget.Toast;

import com.qualeto.android.mimi.task.OperationResult;
import com.qualeto.android.mimi.util.ToastHelper;

/**
 * On error, shows the message through ToastHelper and hands off to onSecretDeleted, the same path
 * as a deleted secret in handleLoadError.
 */
class SecretActivity$7 extends SecretActivity.SecretErrorHandler {
	final SecretActivity secretActivity;
	final OperationResult.ErrorInfo errorInfo;

	SecretActivity$7(SecretActivity secretActivity, OperationResult.ErrorInfo errorInfo) {
		secretActivity.super();
		this.secretActivity = secretActivity;
		this.errorInfo = errorInfo;
	}

	@Override
	public void onError() {
		ToastHelper.showText(secretActivity, errorInfo.getMessage(), Toast.LENGTH_SHORT);
		secretActivity.onSecretDeleted();
	}
}
