/*
 * Backs a list view with group chats, building each row through a GroupChatViewHolder and finding
 * entries by chat ID so one can be replaced or removed in place. The list starts empty, and set
 * swaps in a caller's list by reference, so update and remove change that same list directly.
 * Every change that alters the list calls notifyDataSetChanged so the view redraws.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OrgInfoGroupChatListAdapter extends BaseAdapter {

    private Context context;
    private List<MobileGroupChat> groupChats;

    public OrgInfoGroupChatListAdapter(Context context, DisplayMetrics metrics) {
        this.context = context;
        this.groupChats = new ArrayList<MobileGroupChat>();
    }

    /**
     * Null is accepted: getCount then reports zero and getItem returns null.
     */
    public void set(List<MobileGroupChat> groupChats) {
        this.groupChats = groupChats;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.groupChats != null ? this.groupChats.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.groupChats != null ? this.groupChats.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupChatViewHolder vholder;
        // A fresh holder supplies its own root view, while a recycled view is read back through
        // its tag, so the view from getConvertView must carry its holder as that tag.
        if (convertView == null) {
            vholder = new GroupChatViewHolder(context, false);
            convertView = vholder.getConvertView();
        } else {
            vholder = (GroupChatViewHolder) convertView.getTag();
        }

        MobileGroupChat groupChat = (MobileGroupChat) getItem(position);
        vholder.setData(groupChat);

        return convertView;
    }

    public void update(MobileGroupChat groupChat) {
        if (groupChats != null) {
            MobileGroupChat existedGroupChat;
            // Only the first entry with a matching ID is replaced, because the method returns
            // right after; a chat with no match leaves the list and the view untouched.
            for (int i = 0; i < groupChats.size(); ++i) {
                existedGroupChat = groupChats.get(i);
                // StringUtils.equals treats two null IDs as equal, so a chat without an ID matches
                // the first entry that also lacks one.
                if (StringUtils.equals(existedGroupChat.getChatId(), groupChat.getChatId())) {
                    groupChats.set(groupChats.indexOf(existedGroupChat), groupChat);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    public void remove(MobileGroupChat groupChat) {
        if (groupChats != null) {
            MobileGroupChat existedGroupChat;
            // As in update, only the first matching entry is removed and a chat with no match
            // changes nothing.
            for (int i = 0; i < groupChats.size(); ++i) {
                existedGroupChat = groupChats.get(i);
                if (StringUtils.equals(existedGroupChat.getChatId(), groupChat.getChatId())) {
                    groupChats.remove(existedGroupChat);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }
}
