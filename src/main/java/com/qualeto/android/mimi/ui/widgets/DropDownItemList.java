/*
 * Vertical list of CircleItems, grouped under optional headers with two items per row, that
 * reports a tapped item to an ItemClickListener. addItemGroup appends a header and inflated
 * CircleItemsView rows. CircleItemsView.setText stores each item as its title view's tag, and
 * onClick reads it back from the clicked view.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

public class DropDownItemList extends LinearLayout implements View.OnClickListener {
    private ItemClickListener itemClickListener;
    private LayoutInflater inflater;

    public DropDownItemList(Context context) {
        this(context, null);
    }

    public DropDownItemList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DropDownItemList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        inflater = LayoutInflater.from(context);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick((CircleItem) view.getTag());
        }
    }

    public void addItemGroup(String title, List<CircleItem> circleItems) {

        // A header is added only for a non-null, non-empty title.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(title)) {
            View header = inflater.inflate(R.layout.drop_down_list_header, null);
            TextView titleView = (TextView) header.findViewById(R.id.title);
            titleView.setText(title);
            addView(header);
        }

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int size = circleItems.size();
        // Two items per row
        for (int i = 0; i < size; i += 2) {
            // Even indexes fill the left slot and the following index fills the right. An odd
            // count leaves the last row's right slot empty.
            CircleItem leftCircle = circleItems.get(i);
            CircleItem rightCircle = null;
            if (i + 1 < size) {
                rightCircle = circleItems.get(i + 1);
            }
            CircleItemsView rowView = (CircleItemsView) inflater.inflate(R.layout.drop_down_list_item, null);
            // The divider is hidden only in a row without a right item. 5 items give rows (0,1),
            // (2,3) and (4), with the line hidden in the third row. With 4 items, both rows show
            // it.
            rowView.setLineVisibility(i + 1 >= size ? View.GONE : View.VISIBLE);
            if (leftCircle != null) {
                // Only filled slots get the click listener, so an empty right slot never reaches
                // onClick.
                rowView.getLeftTitleView().setOnClickListener(this);
            }
            if (rightCircle != null) {
                rowView.getRightTitleView().setOnClickListener(this);
            }
            rowView.setText(rightCircle, leftCircle);
            // Each row is 48 dp high and as wide as the list.
            addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(displayMetrics, 48.0F)));
        }

    }

    public interface ItemClickListener {
        void onItemClick(CircleItem item);
    }
}
