/*
 * Builds the tab views for CustomTabPageIndicator, each with a title and a count badge, and
 * remembers every tab it creates so callers can reach one by index. Selecting a tab turns its
 * title green, and deselecting turns it dark gray.
 */
package com.qualeto.android.mimi.ui.apdaters;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class CustomTabAdapter extends CustomTabPageIndicator.TabAdapter {
    /**
     * Filled in creation order by createTab, so getTab(i) returns the i-th tab created; nothing
     * here ever removes entries.
     */
    private List<IndicatorTabView> tabViews = new ArrayList<>();

    public CustomTabAdapter(Context context, LinearLayout.LayoutParams tabLayoutParams) {
        super(context, tabLayoutParams);
    }

    public CustomTabAdapter(Context context) {
        super(context);
    }

    @Override
    public CustomTabPageIndicator.CustomTabView createTab(int index, CharSequence title, int maxWidth) {
        IndicatorTabView tabView = new IndicatorTabView(context, index, maxWidth, title);
        tabViews.add(tabView);
        return tabView;
    }

    public IndicatorTabView getTab(int index) {
        return tabViews.get(index);
    }

    public class IndicatorTabView extends CustomTabPageIndicator.CustomTabView {
        private TextView titleView;
        private TextView countView;

        public IndicatorTabView(Context context, int index, int maxWidth, CharSequence title) {
            super(context, index, maxWidth);
            View.inflate(context, R.layout.indicator_tab_text_and_count, this);
            titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
            countView = (TextView) findViewById(R.id.count);
        }

        public void setCount(int count) {
            // Only the badge's visibility depends on count: a positive value shows it, and zero or
            // a negative value hides it.
            countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            // The color is resolved through the outer adapter's context, so the title follows
            // every change of selection.
            titleView.setTextColor(CustomTabAdapter.this.context.getResources().getColor(selected ? R.color.green : R.color.dark_gray));
        }

        public TextView getTitleLabel() {
            return titleView;
        }
    }
}
