package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.qualeto.android.model.domain.DiscoverItem;

/**
 * Discover row of the older screens: the newer row, shown from a DiscoverItem.
 */
public class DiscoverItemView extends com.qualeto.android.mimi.ui.widgets.discover.DiscoverItemView {

	public DiscoverItemView(Context context) {
		super(context);
	}

	public DiscoverItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A positive new count wins over the red dot; the two are never shown together.
	 */
	public void refreshRedDotOrNewCount(DiscoverItem item) {
		if (item.getNewCount() > 0) {
			getRedDotView().setVisibility(View.GONE);
			getNewCountView().setVisibility(View.VISIBLE);
			getNewCountView().setText(String.valueOf(item.getNewCount()));
		} else if (item.isRedDot()) {
			getRedDotView().setVisibility(View.VISIBLE);
			getNewCountView().setVisibility(View.GONE);
		} else {
			getRedDotView().setVisibility(View.GONE);
			getNewCountView().setVisibility(View.GONE);
		}
	}
}
