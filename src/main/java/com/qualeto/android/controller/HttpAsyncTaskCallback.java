/*
 * Single-method callback that signals success of an asynchronous HTTP task.
 */
package com.qualeto.android.controller;

public interface HttpAsyncTaskCallback {
	public void onSuccess();
}
