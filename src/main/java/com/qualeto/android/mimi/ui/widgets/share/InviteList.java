/*
 * Builds a vertical menu of invitation options from InviteMenuItem lists. Each addItems call
 * appends an optional title row followed by one inflated row per item, so repeated calls stack
 * sections. Every item row carries its item as the view tag and uses this view as its click
 * listener, and onClick hands that tag to the registered ItemClickListener.
 */
package com.qualeto.android.mimi.ui.widgets.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.share.InviteMenuItem;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

public class InviteList extends LinearLayout implements View.OnClickListener  {
    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;

    public static interface ItemClickListener {
        void onItemClick(InviteMenuItem item);
    }

    public InviteList(Context context) {
        this(context, null);
    }

    public InviteList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InviteList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
        inflater = LayoutInflater.from(context);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(View v) {
        // Clicks before a listener is set, or after it is cleared with null, are ignored.
        if(itemClickListener != null) {
            itemClickListener.onItemClick((InviteMenuItem) v.getTag());
        }
    }

    public void addItems(String title, List<InviteMenuItem> items) {
        if(title!=null) {
            // Inflated without a parent, so layout_ attributes on the title layout's root are not
            // applied.
            LinearLayout titleLayout = (LinearLayout) inflater.inflate(R.layout.invite_friend_list_title, null);
            TextView titleTextView = (TextView) titleLayout.findViewById(R.id.title);
            titleTextView.setText(title);
            addView(titleLayout);
        }
        // An empty list adds no rows, leaving only the title if one was given.
        int count = items.size();
        for (int i = 0; i < count; i++) {
            // Inflating against this view without attaching lets the row's XML layout params
            // resolve as LinearLayout params before addView attaches it once.
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.invite_friend_list_item, this,false);
            ImageView imageView = (ImageView) layout.findViewById(R.id.icon);
            TextView titleTextView = (TextView) layout.findViewById(R.id.title);
            View line1 = layout.findViewById(R.id.line1);
            View line2 = layout.findViewById(R.id.line2);

            InviteMenuItem item = items.get(i);
            imageView.setImageResource(item.iconResId());
            titleTextView.setText(item.titleResId());
            // Zero means the item has no subtitle; the sub_title view then keeps whatever the
            // layout gives it.
            if (item.subTitleResId() != 0) {
                TextView subTitleTextView = (TextView) layout.findViewById(R.id.sub_title);
                subTitleTextView.setText(item.subTitleResId());
            }

            // the last item shows the full-width divider instead of the inset one
            if (i == count - 1) {
                // With three items, rows 0 and 1 show line1 and row 2 shows line2.
                AppUtils.setVisibilityIfChanged(line1, View.GONE);
                AppUtils.setVisibilityIfChanged(line2, View.VISIBLE);
            } else {
                AppUtils.setVisibilityIfChanged(line1, View.VISIBLE);
                AppUtils.setVisibilityIfChanged(line2, View.GONE);
            }

            layout.setTag(item);
            layout.setOnClickListener(this);
            addView(layout);
        }
    }
}
