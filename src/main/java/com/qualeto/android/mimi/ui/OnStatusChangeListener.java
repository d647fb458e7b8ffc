package com.qualeto.android.mimi.ui;

/**
 * Reports whether the keyboard or panel is shown together with the int height value.
 */
public interface OnStatusChangeListener {
	void onStatusChanged(boolean shown, int height);
}
