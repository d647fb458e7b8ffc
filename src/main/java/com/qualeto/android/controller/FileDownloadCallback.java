/*
 * Download callback: the saved file path on success, or a bare failure signal.
 */
package com.qualeto.android.controller;

public interface FileDownloadCallback {
	public void onFinish(String filePath);

	public void onException();
}
