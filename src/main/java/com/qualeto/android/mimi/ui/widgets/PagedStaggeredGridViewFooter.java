/*
 * Footer row for the paged grid: inflates a layout with a progress bar and a label, switches them
 * between a normal and a loading look, and collapses or restores its content height for hide and
 * show.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class PagedStaggeredGridViewFooter extends LinearLayout {

    /**
     * Starts as STATE_NORMAL, so a first setState(STATE_NORMAL) changes nothing and the label and
     * bar keep what the inflated layout gives them.
     */
    private int state = STATE_NORMAL;
    private View contentView;
    private ProgressBar progressBar;
    private TextView loadingText;

    public final static int STATE_NORMAL = 0;
    public final static int STATE_LOADING = 1;

    public PagedStaggeredGridViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentView = LayoutInflater.from(context).inflate(R.layout.staggered_grid_view_footer, null);
        contentView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        loadingText = (TextView) contentView.findViewById(R.id.loading_text);

        addView(contentView);
    }

    public void setState(int s) {
        if (s != state) {
            // Any value other than STATE_LOADING gets the normal text with the bar gone.
            if (s == STATE_LOADING) {
                loadingText.setText(R.string.staggered_grid_view_footer_hint_loading);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                loadingText.setText(R.string.staggered_grid_view_footer_hint_normal);
                progressBar.setVisibility(View.GONE);
            }
            state = s;
        }
    }

    public void hide() {
        // Only the content's height in its existing params changes; the new height applies at the
        // next layout pass.
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.height = 0;
    }

    public void show() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
