package com.qualeto.android.mimi.ui;

/**
 * Reports a boolean status together with the int height value.
 */
public interface OnStatusChangeListener {
	void onStatusChanged(boolean status, int height);
}
