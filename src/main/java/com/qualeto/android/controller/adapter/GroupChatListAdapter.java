/*
 * Feeds a pinned-section list with group chats grouped under string headers held in a SectionMap.
 * set swaps in a whole map, while update and remove look a chat up by chat id across every section
 * and change it in place. Each of these paths that changes data calls notifyDataSetChanged so the
 * list redraws. GroupChatViewHolder builds and fills the rows, and each header view shows its
 * section's header text.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.SectionMap;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class GroupChatListAdapter extends SectionedBaseAdapter {
    private Context context;
    private SectionMap<String, MobileGroupChat> sectionMap;
    private LayoutInflater inflater;

    public GroupChatListAdapter(Context context, DisplayMetrics displayMetrics) {
        this.inflater = LayoutInflater.from(context);
        // Starts with an empty map so the count methods work before set is first called.
        this.sectionMap = new SectionMap<String, MobileGroupChat>();
        this.context = context;
    }

    public void set(SectionMap<String, MobileGroupChat> sectionMap) {
        this.sectionMap = sectionMap;
        notifyDataSetChanged();
    }

    /**
     * Scans sections in order and replaces only the first chat whose id matches. If none matches,
     * nothing changes and no redraw is requested. Returning right after the change also stops the
     * for-each loop from going on over a list it just modified.
     */
    public void update(MobileGroupChat groupChat) {
        for (int i = 0; i < getSectionCount(); ++i) {
            List<MobileGroupChat> datas = sectionMap.getData(i);
            for (MobileGroupChat chat : datas) {
                if (StringUtils.equals(chat.getChatId(), groupChat.getChatId())) {
                    datas.set(datas.indexOf(chat), groupChat);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Removes only the first chat with a matching id. Returning at once stops the for-each
     * iteration over the list that was just shortened, and no redraw happens when no chat matches.
     */
    public void remove(MobileGroupChat groupChat) {
        for (int i = 0; i < getSectionCount(); ++i) {
            List<MobileGroupChat> datas = sectionMap.getData(i);
            for (MobileGroupChat chat : datas) {
                if (StringUtils.equals(chat.getChatId(), groupChat.getChatId())) {
                    datas.remove(chat);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public MobileGroupChat getItem(int section, int position) {
        return sectionMap.getData(section).get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        return sectionMap.count();
    }

    @Override
    public int getCountForSection(int section) {
        return sectionMap.count(section);
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {

        GroupChatViewHolder vholder;
        // A recycled row already carries its holder under R.id.holder_tag, so only new rows build
        // one. Every holder made here is created with the owner line shown.
        if (convertView == null) {
            vholder = new GroupChatViewHolder(context, true);
            convertView = vholder.getConvertView();
            convertView.setTag(R.id.holder_tag, vholder);
        } else {
            vholder = (GroupChatViewHolder) convertView.getTag(R.id.holder_tag);
        }
        MobileGroupChat groupChat = getItem(section, position);

        vholder.setData(groupChat);
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pinned_header_group_list_view, parent, false);
            // The header TextView is cached as the view's plain tag, so recycled headers skip the
            // lookup and only get new text.
            convertView.setTag(convertView.findViewById(R.id.header));
        }
        ((TextView) convertView.getTag()).setText(sectionMap.getHeader(section));
        return convertView;
    }
}
