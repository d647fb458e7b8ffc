/*
 * A bottom-pan item built on BaseItemView with the emoticon icon. Its panel view is created by
 * EmoticonHelper at the bottom pan's minimum height.
 */
package com.qualeto.android.mimi.ui.widgets.publish;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.widgets.BaseItemView;

public class EmoticonPan extends BaseItemView {

	public EmoticonPan(Context context, ViewGroup parent) {
		super(context, parent, R.drawable.ic_publish_operation_bar_emoticon);
	}

	@Override
	protected View createView() {

		// Uses the context, resources, inflater and parent fields inherited from BaseItemView.
		return EmoticonHelper.createEmoticonPanel(context,resources.getDimensionPixelSize(R.dimen.bottom_pan_min_height), inflater,parent);
	}

}
