package com.qualeto.android.mimi.ui;

/**
 * Reports a boolean status together with the int jumpDest value.
 */
public interface OnStatusChangeListener {
	void onStatusChanged(boolean status, int jumpDest);
}
