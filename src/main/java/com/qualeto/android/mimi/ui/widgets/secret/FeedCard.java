/*
 * Base for feed cards: a vertical LinearLayout whose single child comes from the subclass's
 * createContentView during construction. The screen width in pixels is captured first, so
 * subclasses can size that child from it.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class FeedCard extends LinearLayout {

    protected View contentView;
    protected int screenWidth;

    public FeedCard(Context context) {
        this(context, null);
    }

    public FeedCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(VERTICAL);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Runs inside this constructor, before subclass fields are initialized, so implementations
        // should only inflate and return the view.
        contentView = createContentView(context);
        addView(contentView);
    }

    protected abstract View createContentView(Context context);
}
