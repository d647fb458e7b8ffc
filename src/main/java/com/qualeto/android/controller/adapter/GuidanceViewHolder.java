/*
 * Holds the views of a guidance overlay. display replaces whatever sits in the indicator slot,
 * sets the text and shifts the indicator sideways, and setTag marks the container with an int
 * type.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class GuidanceViewHolder {
    private FrameLayout indicatorContentView;
    private TextView contentView;
    private RelativeLayout indicatorView;
    private View container;

    public GuidanceViewHolder(View guidanceView) {
        container = guidanceView.findViewById(R.id.container);
        contentView = (TextView) guidanceView.findViewById(R.id.content);
        indicatorView = (RelativeLayout) guidanceView.findViewById(R.id.indicator);
        indicatorContentView = (FrameLayout) guidanceView.findViewById(R.id.indicator_content);
    }

    public void display(int contentResId, View view, int marginLeft) {
        // Clearing first keeps a single view in the slot across repeated calls.
        // removeAllViewsInLayout skips the layout request, and the addView below requests one
        // anyway.
        indicatorContentView.removeAllViewsInLayout();
        contentView.setText(contentResId);
        indicatorContentView.addView(view);
        RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
        // The margin is written into the indicator's existing params object, which must be
        // RelativeLayout params, rather than applied through setLayoutParams.
        indicatorParams.leftMargin = marginLeft;
    }

    public void setTag(int type) {
        container.setTag(type);
    }
}
