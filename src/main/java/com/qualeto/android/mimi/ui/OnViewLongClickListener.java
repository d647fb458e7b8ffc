/*
 * Callback for a long-pressed View, returning a boolean result to its caller.
 */
package com.qualeto.android.mimi.ui;

import android.view.View;

public interface OnViewLongClickListener {
	public boolean onViewLongClick(View view);
}
