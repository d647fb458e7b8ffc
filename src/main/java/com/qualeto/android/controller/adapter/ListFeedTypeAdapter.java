/*
 * Builds a drop-down with one row per TabFeedType constant, in declaration order, each row showing
 * that type's title string. The flag set through setHasNewSecretOfFriend puts a small red dot on
 * the CIRCLE row only.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.TabFeedType;

public class ListFeedTypeAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private boolean hasNewSecretOfFriend;

    public ListFeedTypeAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);
    }

    public void setHasNewSecretOfFriend(boolean hasNewSecretOfFriend)
    {
        this.hasNewSecretOfFriend = hasNewSecretOfFriend;
        // Refreshes at once so the dot appears or disappears without waiting for another data
        // change.
        notifyDataSetChanged();
    }

    public boolean isHasNewSecretOfFriend()
    {
        return hasNewSecretOfFriend;
    }

    @Override
    public int getCount()
    {
        return TabFeedType.values().length;
    }

    @Override
    public TabFeedType getItem(int position)
    {
        // Position is the enum ordinal, so the row order follows the order in which TabFeedType
        // declares its constants.
        return TabFeedType.values()[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.feed_type_drop_down_item, parent, false);
        }
        TabFeedType listFeedType = getItem(position);
        // The inflated layout's root must itself be a TextView, or this cast fails.
        TextView textView = (TextView) convertView;
        textView.setText(listFeedType.titleResId());

        // 有新的好友秘密时在圈子项右侧显示小红点
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, listFeedType == TabFeedType.CIRCLE && hasNewSecretOfFriend ? R.drawable.ic_red_dot_small : 0, 0);

        return convertView;
    }

}
