/*
 * Base FrameLayout for section item views that gives subclasses the context's Resources and
 * DisplayMetrics as protected fields.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

public class AbsSectionItemView extends FrameLayout {
    /**
     * Both fields are filled only by the three-argument constructor, which the two-argument
     * constructor calls.
     */
    protected Resources resources;
    protected DisplayMetrics displayMetrics;

    public AbsSectionItemView(Context context) {
        super(context);
    }

    public AbsSectionItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsSectionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resources = context.getResources();
        displayMetrics = context.getResources().getDisplayMetrics();
    }
}
