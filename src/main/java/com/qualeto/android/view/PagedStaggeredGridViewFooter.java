/*
 * Footer row for the paged grid that shows either an idle hint or a loading hint with a progress
 * bar. setState switches between the two integer states and ignores a repeat of the current one.
 * hide and show collapse or restore the inflated container by changing its layout height.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class PagedStaggeredGridViewFooter extends LinearLayout {
    public final static int STATE_NORMAL = 0;
    public final static int STATE_LOADING = 1;

    private View container;
    private ProgressBar progressBar;
    private TextView hintText;
    /**
     * Starts at STATE_NORMAL, so a first setState(STATE_NORMAL) returns early and leaves the
     * inflated layout's initial text and progress bar as they are.
     */
    private int mState = STATE_NORMAL;

    public PagedStaggeredGridViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);

        container = LayoutInflater.from(context).inflate(R.layout.staggered_grid_view_footer, null);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        progressBar = (ProgressBar) container.findViewById(R.id.progress_bar);
        hintText = (TextView) container.findViewById(R.id.loading_text);

        addView(container);
    }

    public void setState(int state) {
        if (state == mState) return;

        // Any value other than STATE_LOADING is treated as the normal state.
        if (state == STATE_LOADING) {
            hintText.setText(R.string.staggered_grid_view_footer_hint_loading);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            hintText.setText(R.string.staggered_grid_view_footer_hint_normal);
            progressBar.setVisibility(View.GONE);
        }

        mState = state;
    }

    /**
     * Zero height keeps the footer in the grid but makes it take no space; show restores
     * wrap-content height.
     */
    public void hide() {
        ((LayoutParams) container.getLayoutParams()).height = 0;
    }

    public void show() {
        ((LayoutParams) container.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
    }
}
