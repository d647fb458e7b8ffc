package com.qualeto.android.mimi.ui.activities.secret;

import android.widget.Toast;

import com.qualeto.android.mimi.task.OperationResult;

/**
 * On error, inverts the local subscribed flag. It then rebuilds the options menu so the menu
 * matches the inverted value.
 */
class SecretActivity$8 extends SecretActivity.SecretErrorHandler {
	final SecretActivity secretActivity;
	final OperationResult.ErrorInfo errorInfo;

	SecretActivity$8(SecretActivity secretActivity, OperationResult.ErrorInfo errorInfo) {
		secretActivity.super();
		this.secretActivity = secretActivity;
		this.errorInfo = errorInfo;
	}

	@Override
	public void onError() {
		secretActivity.activityHelper.showText(errorInfo.getMessage(), Toast.LENGTH_SHORT);
		secretActivity.secret.setSubscribed(!secretActivity.secret.isSubscribed());
		secretActivity.invalidateOptionsMenu();
		SecretActivity.addResultFlag(secretActivity, 2);
	}
}
