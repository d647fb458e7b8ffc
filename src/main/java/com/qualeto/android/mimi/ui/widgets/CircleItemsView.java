/*
 * Row view with a left and a right title, each showing a CircleItem's circle name and status icon,
 * plus a horizontal divider line. The child views are looked up by id on first use and then
 * cached. The layout holding those ids must therefore be inflated into this view before any getter
 * or setter is called.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class CircleItemsView extends RelativeLayout {
    private TextView rightTitle;
    private TextView leftTitle;
    private View horizontalLine;

    public CircleItemsView(Context context) {
        this(context, null);
    }

    public CircleItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getRightTitleView() {
        // If the id is not found, the field stays null and the lookup repeats on the next call.
        if (rightTitle == null) {
            rightTitle = (TextView) findViewById(R.id.title_right);
        }
        return rightTitle;
    }

    public TextView getLeftTitleView() {
        if (leftTitle == null) {
            leftTitle = (TextView) findViewById(R.id.title_left);
        }
        return leftTitle;
    }

    public View getHorizontalLine() {
        if (horizontalLine == null) {
            horizontalLine = findViewById(R.id.line_horizontal);
        }
        return horizontalLine;
    }

    public void setLineVisibility(int visibility) {
        getHorizontalLine().setVisibility(visibility);
    }

    public void setText(CircleItem rightItem, CircleItem leftItem) {
        if (rightItem != null) {
            getRightTitleView().setText(rightItem.getCircle().getName());
            // The status icon goes in the right-hand slot. The four ids are left, top, right and
            // bottom, and 0 means no drawable.
            getRightTitleView().setCompoundDrawablesWithIntrinsicBounds(0, 0, rightItem.getStatus().getIconRes(), 0);
            // The tag carries the item so a click handler can read it back, as
            // DropDownItemList.onClick does.
            getRightTitleView().setTag(rightItem);
        }
        if (leftItem != null) {
            getLeftTitleView().setText(leftItem.getCircle().getName());
            getLeftTitleView().setCompoundDrawablesWithIntrinsicBounds(0, 0, leftItem.getStatus().getIconRes(), 0);
            getLeftTitleView().setTag(leftItem);
        }
    }
}
