/*
 * Vertical list of section rows with a background and 1 dp top and bottom padding, which hides the
 * divider line of the last row. Each child must be a FrameLayout containing a view with id
 * section_item_line.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

public class SectionListView extends LinearLayout {

    public SectionListView(Context context) {
        this(context, null);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.section_list_bg);
        int verticalPadding = AppUtils.dpToPx(context.getResources().getDisplayMetrics(), 1.0F);
        setPadding(0, verticalPadding, 0, verticalPadding);
    }

    @Override
    protected void onFinishInflate() {
        // After inflation the last child's divider is hidden whether or not that child is visible;
        // updateDividers also accounts for visibility.
        hideLastDivider(getChildCount());
        super.onFinishInflate();
    }

    /**
     * Shows every divider, then hides the divider of the last non-GONE child.
     * With 4 children and a middle one GONE, the divider of child 3 is hidden.
     */
    public void updateDividers() {
        int count = getChildCount();
        if (count > 0) {
            // Reused to hold one past the index of the last child that is not GONE.
            count = 0;
            for (int i = 0, n = getChildCount(); i < n; i++) {
                FrameLayout view = (FrameLayout) getChildAt(i);
                AppUtils.setVisibilityIfChanged(view.findViewById(R.id.section_item_line), VISIBLE);
                if (view.getVisibility() != GONE)
                    count = i + 1;
            }
            hideLastDivider(count);
        }
    }

    /**
     * count is one past the index of the row whose divider is hidden.
     */
    private void hideLastDivider(int count) {
        if (count > 0) {
            FrameLayout lastChild = (FrameLayout) getChildAt(count - 1);
            AppUtils.setVisibilityIfChanged(lastChild.findViewById(R.id.section_item_line), GONE);
        }
    }
}
