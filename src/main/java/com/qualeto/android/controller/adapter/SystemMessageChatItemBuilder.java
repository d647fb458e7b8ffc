/*
 * Builds the row for a system chat message by implementing IChatItemBuilder directly rather than
 * extending BaseChatItemBuilder, so no status views are involved. It recycles a view through a
 * holder and sets only the message text.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.controller.IChatItemBuilder;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSys;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.util.Utils;

public class SystemMessageChatItemBuilder implements IChatItemBuilder {
	private LayoutInflater inflater;

	public SystemMessageChatItemBuilder(Context context) {
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(ChatMessage chatMessage, View convertView, ViewGroup parent) {
		ChatMessageItemViewHolder vholder;
		
		if (convertView == null) {
			// Inflating against the parent without attaching keeps the XML layout parameters for
			// the list row.
			convertView = inflater.inflate(R.layout.chat_item_system, parent, false);
			vholder = new ChatMessageItemViewHolder(convertView);
			convertView.setTag(vholder);
		} else {
			// Assumes any recycled view came from this builder, since its tag is cast to this
			// holder.
			vholder = (ChatMessageItemViewHolder) convertView.getTag();
		}
		// The time view is hidden on every bind.
		Utils.setVisibility(vholder.timeView,View.GONE);
		vholder.contentView.setText(((ChatMsgSys) chatMessage.getChatMsgItem()).getContent());
		return convertView;
	}

	private static class ChatMessageItemViewHolder {
		private TextView timeView;
		private TextView contentView;

		ChatMessageItemViewHolder(View convertView) {
			timeView = (TextView) convertView.findViewById(R.id.time);
			contentView = (TextView) convertView.findViewById(R.id.content);
		}
	}
}
