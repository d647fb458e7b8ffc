/*
 * Callback that receives the View that was clicked.
 */
package com.qualeto.android.mimi.ui;

import android.view.View;

public interface OnViewClickListener {
	void onViewClick(View view);
}
