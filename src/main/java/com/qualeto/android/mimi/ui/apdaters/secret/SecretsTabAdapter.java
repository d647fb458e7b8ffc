/*
 * Builds the tabs for a CustomTabPageIndicator. Each tab is an IndicatorTabView that shows its
 * title in a text view and is recorded in tabViews when it is created. The title is green when the
 * tab is selected and dark gray otherwise.
 */
package com.qualeto.android.mimi.ui.apdaters.secret;

import android.content.Context;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SecretsTabAdapter extends CustomTabPageIndicator.TabAdapter {
    private List<IndicatorTabView> tabViews = new ArrayList<IndicatorTabView>();


    @Override
    public CustomTabPageIndicator.CustomTabView createTab(int index, CharSequence title, int maxWidth) {
        IndicatorTabView view = new IndicatorTabView(context, index, maxWidth, title);
        tabViews.add(view);
        return view;
    }


    protected SecretsTabAdapter() {
        super(null);
    }

    public class IndicatorTabView extends CustomTabPageIndicator.CustomTabView {
        private TextView titleView;

        public IndicatorTabView(Context context, int index, int maxWidth, CharSequence title) {
            super(context, index, maxWidth);
            // Inflates the layout into this tab itself, so the following findViewById finds its
            // title view.
            inflate(context, R.layout.indicator_tab_textview, this);
            titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
        }

        @Override
        public void setSelected(boolean selected) {
            // CustomTabPageIndicator.addTab calls this with the tab's initial state. The title
            // color changes with every change of the selected state.
            super.setSelected(selected);
            titleView.setTextColor(context.getResources().getColor(selected ? R.color.green : R.color.dark_gray));
        }
    }
}
