/*
 * Builds a vertical list of tappable invite menu rows, each section optionally under a title, and
 * appends them to whatever is already shown. add can be called several times to stack sections.
 * Each row carries its InviteMenuItem as the view tag. The single onClick handler reads that tag
 * back and forwards it to the listener set through setItemClickListener.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.InviteMenuItem;
import com.qualeto.android.util.Utils;

import java.util.List;

public class InviteList extends LinearLayout implements View.OnClickListener {
    private LayoutInflater inflater;

    public InviteList(Context context) {
        this(context, null);
    }

    public InviteList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InviteList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);

        inflater = LayoutInflater.from(context);
    }

    /**
     * The listener may be set or replaced at any time, before or after rows are added, because
     * rows route clicks through this view rather than holding the listener themselves.
     */
    public void setItemClickListener(OnInviteItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag is the item stored in add, so the cast holds for every row this class
            // creates.
            listener.onClick((InviteMenuItem) v.getTag());
        }
    }

    private OnInviteItemClickListener listener;

    public interface OnInviteItemClickListener {
        public void onClick(InviteMenuItem item);
    }

    public void add(String title, List<InviteMenuItem> inviteMenuItems) {
        // A null title adds rows with no header, so a section can continue directly under the
        // previous one.
        if (title != null) {
            LinearLayout titleView = (LinearLayout) inflater.inflate(R.layout.invite_friend_list_title, null);
            TextView titleTextView = (TextView) titleView.findViewById(R.id.title);
            titleTextView.setText(title);
            addView(titleView);
        }

        // An empty list adds nothing but the title, if one is given.
        int count = inviteMenuItems.size();
        for (int i = 0; i < count; i++) {
            // Inflating with attachToRoot false uses this view for layout params but leaves
            // attaching to the addView call below.
            RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.invite_friend_list_item, this, false);
            ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
            TextView itemTitleView = (TextView) itemView.findViewById(R.id.title);
            View lineView1 = itemView.findViewById(R.id.line1);
            View lineView2 = itemView.findViewById(R.id.line2);

            InviteMenuItem item = inviteMenuItems.get(i);
            iconView.setImageResource(item.iconId());
            itemTitleView.setText(item.titleId());

            // The last row shows the second divider instead of the first; for three items, rows 0
            // and 1 get line1 and row 2 gets line2.
            if (i == count - 1) {
                Utils.setVisibility(lineView1, View.GONE);
                Utils.setVisibility(lineView2, View.VISIBLE);
            } else {
                Utils.setVisibility(lineView1, View.VISIBLE);
                Utils.setVisibility(lineView2, View.GONE);
            }

            itemView.setTag(item);
            itemView.setOnClickListener(this);
            addView(itemView);
        }
    }
}
