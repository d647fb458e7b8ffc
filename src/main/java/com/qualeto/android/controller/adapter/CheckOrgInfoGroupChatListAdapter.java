/*
 * Lists group chats with a checkbox per row whose checked state comes from a shared set of chat
 * ids. set replaces the list and adds every chat's id to that set without clearing it, so ids from
 * earlier lists stay in it. getCidList hands out the same live set, so callers that change it
 * change what rows show when they are next bound. Each row shows the avatar through Universal
 * Image Loader, the name with the member count, the description and a lock icon for chats that
 * need a password.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CheckOrgInfoGroupChatListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private HashSet<String> cidSet;
	private List<MobileGroupChat> groupChats;
	private DisplayImageOptions options;

	public CheckOrgInfoGroupChatListAdapter(Context context,
			DisplayMetrics displayMetrics) {
		inflater = LayoutInflater.from(context);
		cidSet = new HashSet<String>();
		groupChats = new ArrayList<MobileGroupChat>();
		// The avatar display options are built once, sized to the chat list avatar dimension, and
		// reused for every row.
		options = Utils.getAvatarDisplayImageOptions(context.getResources()
				.getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));
	}

	/**
	 * The list is kept by reference and every chat in it is marked checked by adding its id. Ids
	 * from earlier calls are not removed. A null list is assigned and then throws
	 * NullPointerException in the loop.
	 */
	public void set(List<MobileGroupChat> groupChats) {
		this.groupChats = groupChats;
		for (MobileGroupChat groupChat : groupChats) {
			cidSet.add(groupChat.getChatId());
		}

		notifyDataSetChanged();
	}

	public int getCount() {
		return (groupChats != null) ? groupChats.size() : 0;
	}

	public Object getItem(int position) {
		return groupChats != null ? groupChats.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GroupChatViewHolder vholder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.check_group_chat_item, null);
			vholder = new GroupChatViewHolder(convertView);
			// The holder goes under the holder_tag key because the plain tag slot is overwritten
			// with the chat further down.
			convertView.setTag(R.id.holder_tag, vholder);
		} else {
			vholder = (GroupChatViewHolder) convertView.getTag(R.id.holder_tag);
		}

		MobileGroupChat groupChat = (MobileGroupChat) getItem(position);

		ImageLoader.getInstance().displayImage(groupChat.getIcon(),
				vholder.image, options);

		// The name is followed by the member count in parentheses with a 人 suffix, so a chat named
		// Team with 5 members shows Team(5人).
		vholder.name.setText(groupChat.getName() + "(" + groupChat.getMemberCount() + "人)");
		vholder.description.setText(groupChat.getDescription());
		// The checked state is read from the id set on each bind, so a recycled row does not keep
		// the previous chat's check.
		vholder.checkBox.setChecked(cidSet.contains(groupChat.getChatId()));

		Utils.setVisibility(vholder.lock,
				groupChat.isNeedPassword() ? View.VISIBLE : View.GONE);

		// The chat is stored both under group_chat_tag and as the plain tag, so code can read it
		// either way. The holder under holder_tag is not affected.
		convertView.setTag(R.id.group_chat_tag, groupChat);
		convertView.setTag(groupChat);
		return convertView;
	}

	/**
	 * Returns the live set, not a copy, so additions or removals by the caller show on the next
	 * bind.
	 */
	public HashSet<String> getCidList() {
		return cidSet;
	}

	public static class GroupChatViewHolder {
		private ImageView image;
		private TextView name;
		private ImageView lock;
		private TextView description;
		private CheckBox checkBox;

		private GroupChatViewHolder(View convertView) {
			image = (ImageView) convertView.findViewById(R.id.image);
			name = (TextView) convertView.findViewById(R.id.name);
			lock = (ImageView) convertView.findViewById(R.id.lock);
			description = (TextView) convertView.findViewById(R.id.description);
			checkBox = (CheckBox) convertView.findViewById(R.id.check);
		}

		public CheckBox getCheckBox() {
			return checkBox;
		}
	}
}
