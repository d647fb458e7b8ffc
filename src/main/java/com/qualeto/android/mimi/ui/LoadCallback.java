/*
 * Callback for one load attempt: success, failure with its exception, and a finish step.
 */
package com.qualeto.android.mimi.ui;

public interface LoadCallback {
	void onSuccess();
	void onFailure(Exception e);
	void onFinish();
}
