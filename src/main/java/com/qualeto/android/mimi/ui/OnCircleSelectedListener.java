/*
 * Callback that receives the Circle the user selected.
 */
package com.qualeto.android.mimi.ui;

import com.qualeto.android.mimi.models.entities.circle.Circle;

public interface OnCircleSelectedListener {
	void onCircleSelected(Circle circle);
}
