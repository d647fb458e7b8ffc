/*
 * Playback callback with separate signals for finishing normally, failing with an exception and
 * being stopped.
 */
package com.qualeto.android.controller;

public interface MediaPlayCallback {
	public void onFinish();

	public void onException(Exception e);

	public void onStop();
}
