/*
 * Feeds a list of GroupChat entries to an AdapterView, drawing each row with a GroupChatItemView.
 * setItems swaps the whole list and triggers a redraw. getView either builds a new item view or
 * takes the one stored in the recycled row's tag, then binds the chat at that position.
 */
package com.qualeto.android.mimi.ui.apdaters.circle;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.ui.GroupChatItemView;

import java.util.ArrayList;
import java.util.List;

public class GroupChatAdapter extends BaseAdapter {
    private Context context;
    private List<GroupChat> items;

    public GroupChatAdapter(Context context, DisplayMetrics metrics) {
        this.context = context;
        items = new ArrayList<GroupChat>();
    }

    public void setItems(List<GroupChat> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so setItems(null) shows no rows and getItem is never
        // reached.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupChatItemView itemView;
        if (convertView == null) {
            itemView = new GroupChatItemView(context, false);
            convertView = itemView.getView();
        } else {
            // A recycled row's plain tag must hold its GroupChatItemView, or this cast fails.
            itemView = (GroupChatItemView) convertView.getTag();
        }
        itemView.bind((GroupChat) getItem(position));
        return convertView;
    }
}
