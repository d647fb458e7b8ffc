/*
 * Lays out circles as a white grid with four equal-width text cells per row. Each cell shows a
 * circle's name, shrunk to fit, and is marked selected when the circle's id is in the given list.
 * setCircles rebuilds every row, createCircleItem builds each cell and fitText picks its text
 * size. A click on a cell hands its Circle to the listener given to setCircles.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.ui.OnCircleSelectedListener;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

public class CircleListItemView extends LinearLayout implements View.OnClickListener {
    /**
     * These sizes are static and shared by every instance. The dp values are converted to pixels
     * where they are used.
     */
    private static int columnCount = 4;
    private static int outerPaddingDp = 10;
    private static int textPaddingDp = 2;
    private static int itemMarginDp = 4;
    private static int itemHeightDp = 30;
    private OnCircleSelectedListener listener;
    private LayoutParams itemLayoutParams;
    /**
     * -1 means not yet computed. fitText fills it once from the screen width and reuses it
     * afterwards.
     */
    private int maxTextWidth = -1;
    private int maxTextSize;

    public CircleListItemView(Context context) {
        this(context, null);
    }

    public CircleListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        setOrientation(VERTICAL);
        int outerPadding = AppUtils.dpToPx(getResources().getDisplayMetrics(), outerPaddingDp);
        setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
        setBackgroundColor(Color.WHITE);
        // The largest text size is half the cell height: 30 / 2 = 15 dp, converted to pixels.
        maxTextSize = AppUtils.dpToPx(getResources().getDisplayMetrics(), itemHeightDp / 2);
    }

    public void setCircles(List<Circle> circles, List<String> selectedIds, OnCircleSelectedListener listener) {
        // Earlier rows are dropped first, so a null list leaves the view empty and keeps the
        // previous listener.
        removeAllViews();
        if (circles == null) {
            return;
        }
        this.listener = listener;
        LinearLayout row = null;
        for (int i = 0; i < circles.size(); i++) {
            // A new row starts at every fourth item, for example at items 0 and 4.
            if (i % columnCount == 0) {
                row = createRow();
                addView(row);
            }
            Circle circle = circles.get(i);
            // selectedIds must be non-null whenever circles is non-empty.
            row.addView(createCircleItem(circle, selectedIds.contains(circle.getId())));
        }
        if (row == null) {
            return;
        }
        // Fill the last row with empty cells so items keep their width
        int padCount = columnCount - row.getChildCount();
        // With 6 circles the last row holds 2, so 4 − 2 = 2 empty cells are added. A full last row
        // gets none. The empty cells have no tag and no click listener.
        for (int i = 0; i < padCount; i++) {
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(getCircleItemLayoutParams());
            row.addView(textView);
        }
    }

    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(getContext());
        int singlePadding = AppUtils.dpToPx(getResources().getDisplayMetrics(), 4.0F);
        row.setPadding(0, singlePadding, 0, singlePadding);
        // Stops the row from aligning cells by text baseline, which would shift cells whose fitted
        // text sizes differ.
        row.setBaselineAligned(false);
        return row;
    }

    private TextView createCircleItem(Circle circle, boolean selected) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(getCircleItemLayoutParams());
        int singlePadding = AppUtils.dpToPx(getResources().getDisplayMetrics(), textPaddingDp);
        textView.setPadding(singlePadding, singlePadding, singlePadding, singlePadding);
        textView.setBackgroundResource(R.drawable.circle_list_ltem_bg);
        textView.setGravity(Gravity.CENTER);
        fitText(textView, circle.getName());
        textView.setTag(circle);
        textView.setOnClickListener(this);
        textView.setSelected(selected);
        if (selected) {
            textView.setTextColor(Color.WHITE);
        } else {
            textView.setTextColor(Color.BLACK);
        }
        return textView;
    }

    // Shrinks the text size until the text fits into one cell
    private void fitText(TextView view, String text) {
        if (maxTextWidth == -1) {
            // The limit is the cell width minus its margins and padding, in pixels. If dpToPx
            // returned dp unchanged, a 480 px screen gives (480 − 2 × 10) / 4 − 2 × (4 + 2) = 115
            // − 12 = 103.
            maxTextWidth = (getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(getResources().getDisplayMetrics(), outerPaddingDp) * 2) / columnCount
                    - AppUtils.dpToPx(getResources().getDisplayMetrics(), itemMarginDp + textPaddingDp) * 2;
        }
        view.setText(text);
        TextPaint textPaint = new TextPaint();
        int textSize = maxTextSize;
        textPaint.setTextSize(textSize);
        // Steps down one pixel at a time from maxTextSize until the whole string measures no wider
        // than the limit.
        while (textPaint.measureText(text) > maxTextWidth) {
            textSize--;
            textPaint.setTextSize(textSize);
        }
        // The size is set in pixels, so the measured size is applied without a further scale
        // factor.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private LayoutParams getCircleItemLayoutParams() {
        if (itemLayoutParams == null) {
            // Width 0 with weight 1 makes the cells split the row's width equally. This one
            // instance is shared by every cell.
            itemLayoutParams = new LayoutParams(0, AppUtils.dpToPx(getResources().getDisplayMetrics(), itemHeightDp), 1);
            int margin = AppUtils.dpToPx(getResources().getDisplayMetrics(), itemMarginDp);
            itemLayoutParams.setMargins(margin, 0, margin, 0);
        }
        return itemLayoutParams;
    }


    @Override
    public void onClick(View v) {
        if (listener != null && v.getTag() != null) {
            listener.onCircleSelected((Circle) v.getTag());
        }
    }
}
