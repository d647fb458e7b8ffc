/*
 * Creates title tabs for the custom tab indicator and keeps each one so its red dot can be updated
 * later.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.TabFeedType;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SecretsTabAdapter extends CustomTabPageIndicator.TabAdapter {
	/**
	 * Tabs are stored in the order createTab was called, and getTabView indexes this list, so an
	 * index matches a page position only when each tab is created once, from position 0 upward.
	 */
	private List<IndicatorTabView> tabViews;

	public SecretsTabAdapter(Context context, LinearLayout.LayoutParams layoutParams) {
		super(context, layoutParams);
		tabViews = new ArrayList<IndicatorTabView>();
	}

	@Override
	public CustomTabPageIndicator.CustomTabView createTab(int position, CharSequence title, int maxTabWidth) {
		IndicatorTabView indicatorTabView = new IndicatorTabView(context, position, maxTabWidth, title);
		tabViews.add(indicatorTabView);
		return indicatorTabView;
	}

	public class IndicatorTabView extends CustomTabPageIndicator.CustomTabView {

		private TextView titleLabel;

		public IndicatorTabView(Context context, int position, int maxTabWidth, CharSequence title) {
			super(context, position, maxTabWidth);
			inflate(context, R.layout.indicator_tab_view, this);
			titleLabel = (TextView) findViewById(R.id.title);
			titleLabel.setText(title);

			// The last tab, at the TabFeedType count minus one, hides its divider line.
			if (position == TabFeedType.values().length - 1) {
				findViewById(R.id.line).setVisibility(View.GONE);
			}
		}

		public void updateTitleRedDot(int count) {
			// A positive count puts the red dot drawable to the right of the title; zero or less
			// passes 0, which removes it.
			titleLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, count > 0 ? R.drawable.ic_red_dot : 0, 0);
		}
	}

	public IndicatorTabView getTabView(int index) {
		return tabViews.get(index);
	}
}
