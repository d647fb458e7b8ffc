/*
 * Shows a summons message with the text row layout and holder inherited from TextChatItemBuilder.
 * It binds plain text without emoticons or links and fills the gray view with the message's system
 * content.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSummons;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.util.Utils;

public class SummonsMessageChatItemBuilder extends TextChatItemBuilder {

	public SummonsMessageChatItemBuilder(Context context, DisplayMetrics metrics) {
		super(context, metrics);

	}

	@Override
	public void display(View convertView, ChatMessage chatMessage, ChatItemStatusViewHolder chatItemStatusViewHolder) {
		TextChatItemViewHolder vholder = (TextChatItemViewHolder) convertView.getTag(R.id.holder_tag);
		ChatMsgSummons textMessage = (ChatMsgSummons) chatMessage.getChatMsgItem();
		vholder.getTextView().setTextColor(chatMessage.isFromLoginUser() ? loginUserColor : converserColor);
		vholder.getTextView().setText(textMessage.getContent());
		// Sending and failed states are shown for messages from either side; only the tag on the
		// failed view is limited to the login user.
		Utils.setVisibility(chatItemStatusViewHolder.loadingView, chatMessage.getStatus() == ChatMessage.STATUS_SENDING ? View.VISIBLE : View.GONE);
		Utils.setVisibility(chatItemStatusViewHolder.failedView, chatMessage.getStatus() == ChatMessage.STATUS_FAILED ? View.VISIBLE : View.GONE);
		if (chatMessage.isFromLoginUser())
			chatItemStatusViewHolder.failedView.setTag(R.id.chat_message_tag, chatMessage);// 发送失败
	}

	@Override
	protected void setGrayView(ChatMessage chatMessage, ChatItemViewHolder vholder) {
		ChatMsgSummons message = (ChatMsgSummons) chatMessage.getChatMsgItem();
		vholder.getGrayView().setText(message.getSysContent());
		// The gray view is shown on every call, whatever the system content holds.
		Utils.setVisibility(vholder.getGrayView(), View.VISIBLE);
	}
}
