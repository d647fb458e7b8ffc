/*
 * Receives soft keyboard show and hide events with the keyboard's height.
 */
package com.qualeto.android.controller;

public interface OnKeyboardVisibilityListener{
	void onVisibilityChanged(boolean visible, int keyboardHeight);
}
