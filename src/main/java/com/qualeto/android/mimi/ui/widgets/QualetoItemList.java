/*
 * Builds a vertical list of tappable rows from ListItem values and reports which item was tapped.
 * addItems inflates one DiscoverItemView per item, stores the item as the row's tag and makes this
 * view the row's click handler, so onClick can turn a tapped row back into its ListItem for the
 * ItemClickListener. Rows are appended, so calling addItems again adds them below the existing
 * ones.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.entities.ListItem;
import com.qualeto.android.mimi.ui.widgets.discover.DiscoverItemView;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

public class QualetoItemList extends LinearLayout implements View.OnClickListener {

    public interface ItemClickListener {
        public void onItemClick(ListItem item);
    }

    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;

    public QualetoItemList(Context context) {
        this(context, null);
    }

    public QualetoItemList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QualetoItemList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
        inflater = LayoutInflater.from(context);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Only rows added by addItems use this view as click handler, and each carries its ListItem as
     * tag, so the cast recovers the tapped item; with no listener the tap is ignored.
     */
    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick((ListItem) v.getTag());
        }
    }

    public void addItems(List<ListItem> items, boolean addHead) {
        if (addHead) {
            // Passing this as parent with attach false keeps the layout params from the header
            // XML; addView then attaches it.
            View head = inflater.inflate(R.layout.discover_list_header, this, false);
            addView(head);
        }
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            ListItem item = items.get(i);
            DiscoverItemView itemView = (DiscoverItemView) inflater.inflate(R.layout.discover_list_item, null);
            itemView.setId(item.getId());
            itemView.setCompoundDrawables(getContext().getResources(), item.getIconId());
            // Hides the divider line on the final row only; e.g. with three items rows 0 and 1
            // show it and row 2 does not.
            itemView.setLineVisibility(i == count - 1 ? View.GONE : View.VISIBLE);
            itemView.bind(item);
            itemView.setOnClickListener(this);
            itemView.setTag(item);
            String name = MainApplication.getInstance().getString(item.getTitleId());
            // The DEBUG entry also shows the app code version after its title.
            if (item == ListItem.DEBUG) {
                name += "(ver:" + MainApplication.getCodeVersion() + ')';
            }
            itemView.setText(name);
            // Each row is fixed at 48dp high, converted to pixels with the screen density.
            addView(itemView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(dm, 48.0F)));
        }
    }

    /**
     * Same as addItems(items, true) followed by a 1-pixel full-width divider below the last row.
     */
    public void addItems(List<ListItem> items) {
        addItems(items, true);
        View sep = new View(getContext());
        sep.setBackgroundColor(getResources().getColor(R.color.divider));
        addView(sep, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
    }
}
