package com.qualeto.android.mimi.ui.activities.secret;

import android.widget.Toast;

import com.qualeto.android.mimi.task.OperationResult;

/**
 * On error, shows the message and marks the secret as not deleted in the store. The view is then
 * redrawn from that state.
 */
class SecretActivity$10 extends SecretActivity.SecretErrorHandler {
	final SecretActivity secretActivity;
	final OperationResult.ErrorInfo errorInfo;

	SecretActivity$10(SecretActivity secretActivity, OperationResult.ErrorInfo errorInfo) {
		secretActivity.super();
		this.secretActivity = secretActivity;
		this.errorInfo = errorInfo;
	}

	@Override
	public void onError() {
		secretActivity.activityHelper.showText(errorInfo.getMessage(), Toast.LENGTH_SHORT);
		SecretActivity.addResultFlag(secretActivity, 16);
		secretActivity.appContainer.getSecretStore().setSecretDeleted(false, secretActivity.secret);
		secretActivity.refreshSecretView();
	}
}
