/*
 * Shows group chats as a sectioned list with pinned headers, taking its rows from a SectionMap
 * that maps each header string to a list of chats. setSections swaps in the whole map. updateChat
 * and removeChat edit the section lists in place, matching on chat id, and then trigger a redraw.
 * The list widget reads through getSectionCount, getCountForSection, getSectionHeaderView and
 * getItemView. The adapter, the map and any other holder of those lists share the same list
 * objects.
 */
package com.qualeto.android.mimi.ui.apdaters.chat;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.SectionMap;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.ui.GroupChatItemView;

import java.util.List;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class GroupChatAdapter extends SectionedBaseAdapter {

	private Context context;

	private LayoutInflater inflater;

	/**
	 * Starts as an empty map, so the counts are zero before setSections is first called.
	 */
	private SectionMap<String, GroupChat> sections;

	public GroupChatAdapter(Context context, DisplayMetrics metrics) {
		this.inflater = LayoutInflater.from(context);
		this.sections = new SectionMap<String, GroupChat>();
		this.context = context;
	}

	/**
	 * The map is stored by reference, so later changes the caller makes to it show up on the next
	 * redraw.
	 */
	public void setSections(SectionMap<String, GroupChat> sections) {
		this.sections = sections;
		notifyDataSetChanged();
	}

	/**
	 * Walks the sections in order and replaces the first chat whose id equals the given chat's id.
	 * If nothing matches, nothing changes and no redraw happens. StringUtils.equals treats two
	 * null ids as equal.
	 */
	public void updateChat(GroupChat chat) {
		outer: for (int groupPosition = 0; groupPosition < getSectionCount(); groupPosition++) {
			List<GroupChat> data = sections.getData(groupPosition);
			for (GroupChat item : data) {
				if (org.apache.commons.lang.StringUtils.equals(item.getChatId(), chat.getChatId())) {
					// The labelled break ends both loops straight after the set, so the for-each
					// iterator never moves on over the edited list. It also means a duplicate id
					// in a later section stays as it was.
					data.set(data.indexOf(item), chat);
					notifyDataSetChanged();
					break outer;
				}
			}
		}
	}

	/**
	 * Removes only the first chat, across all sections, whose id matches. A section left empty
	 * stays in the map with a count of zero.
	 */
	public void removeChat(GroupChat chat) {
		outer: for (int groupPosition = 0; groupPosition < getSectionCount(); groupPosition++) {
			List<GroupChat> data = sections.getData(groupPosition);
			for (GroupChat item : data) {
				if (org.apache.commons.lang.StringUtils.equals(item.getChatId(), chat.getChatId())) {
					// Removing inside a for-each is only safe here because break outer follows at
					// once; if the loop went on, the iterator would throw a
					// ConcurrentModificationException.
					data.remove(item);
					notifyDataSetChanged();
					break outer;
				}
			}
		}
	}

	/**
	 * Takes positions relative to the section, not the flat list position. An index out of range
	 * throws from the list.
	 */
	public GroupChat getChat(int groupPosition, int childPosition) {
		return sections.getData(groupPosition).get(childPosition);
	}

	@Override
	public Object getItem(int groupPosition, int childPosition) {
		return getChat(groupPosition, childPosition);
	}

	@Override
	public long getItemId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return sections.count();
	}

	@Override
	public int getCountForSection(int groupPosition) {
		return sections.count(groupPosition);
	}

	@Override
	public View getSectionHeaderView(int groupPosition, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.pinned_header_group_list_view, parent, false);
			// The plain tag caches the header TextView, so a recycled header view skips the
			// lookup.
			convertView.setTag(convertView.findViewById(R.id.header));
		}
		TextView header = (TextView) convertView.getTag();
		header.setText(sections.getHeader(groupPosition));
		return convertView;
	}

	@Override
	public View getItemView(int groupPosition, int childPosition,
			View convertView, ViewGroup parent) {
		GroupChatItemView holder;
		if (convertView == null) {
			holder = new GroupChatItemView(context,true);
			convertView = holder.getView();
			// The holder is stored under the holder_tag key rather than the plain tag, so other
			// code can still use the plain tag.
			convertView.setTag(R.id.holder_tag, holder);
		} else {
			holder = (GroupChatItemView) convertView.getTag(R.id.holder_tag);
		}
		GroupChat chat = getChat(groupPosition, childPosition);
		// The status flag is reset before every bind, because a recycled holder may have been set
		// up differently before.
		holder.setShowStatus(false);
		holder.bind(chat);
		return convertView;
	}

}
