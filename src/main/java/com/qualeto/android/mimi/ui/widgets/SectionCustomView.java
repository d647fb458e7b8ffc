/*
 * Section row that hosts one view supplied by the caller, padded 16 dp horizontally and 10 dp
 * vertically.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.qualeto.android.mimi.util.AppUtils;

public class SectionCustomView extends AbsSectionItemView {
    private View content;

    public SectionCustomView(Context context) {
        this(context, null);
    }

    public SectionCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int horizontalPadding = AppUtils.dpToPx(displayMetrics, 16.0F);
        int verticalPadding = AppUtils.dpToPx(displayMetrics, 10.0F);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    public void setView(View content, FrameLayout.LayoutParams params) {
        // Only the first call adds a view; later calls are ignored, so the content cannot be
        // replaced.
        if (this.content == null) {
            this.content = content;
            addView(content, params);
        }
    }
}
