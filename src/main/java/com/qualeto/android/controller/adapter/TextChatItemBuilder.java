/*
 * Builds and binds plain text chat rows. getChatItemView inflates the text layout and stores a
 * holder under holder_tag; display colors the text by sender, renders emoticons, makes web links
 * open in WebViewActivity and updates the shared status views. SummonsMessageChatItemBuilder
 * reuses the layout, holder and colors.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgText;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.model.helper.LinkifyHelper;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.util.Utils;

public class TextChatItemBuilder extends BaseChatItemBuilder {

	/**
	 * Text colors for the login user and the other side are resolved once in the constructor and
	 * are protected so subclasses bind with the same values.
	 */
	protected int loginUserColor;

	protected int converserColor;

	public TextChatItemBuilder(Context context, DisplayMetrics metrics) {
		super(context, metrics);
		Resources res = context.getResources();
		this.loginUserColor = res.getColor(R.color.chat_text_login_user);
		this.converserColor = res.getColor(R.color.chat_text_converser);
	}


	@Override
	public View getChatItemView(ChatMessage chatMessage) {
		// 加载消息体
		View convertView = inflater.inflate(R.layout.chat_item_text, null);
		convertView.setTag(R.id.holder_tag, new TextChatItemViewHolder(convertView));
		return convertView;
	}
	
	@Override
	public void display(View convertView, ChatMessage chatMessage, ChatItemStatusViewHolder chatItemStatusViewHolder) {
		TextChatItemViewHolder vholder = (TextChatItemViewHolder) convertView.getTag(R.id.holder_tag);
		ChatMsgText textMessage = (ChatMsgText) chatMessage.getChatMsgItem();
		vholder.getTextView().setTextColor(chatMessage.isFromLoginUser() ? loginUserColor : converserColor);
		EmoticonHelper.setEmoticonText(vholder.getTextView(), textMessage.getContent());
		// A new listener is created on every bind, and each link click opens its URL in
		// WebViewActivity.
		LinkifyHelper.webLinkHandleable(vholder.getTextView(), new LinkifyHelper.OnLinkClickListener() {
			@Override
			public void onLinkClick(View v, String url) {
				WebViewActivity.startWithUrl(v.getContext(), url, false);
			}
		});
		// The status views follow the status for either side, while the failed view carries the
		// message only for the login user.
		Utils.setVisibility(chatItemStatusViewHolder.loadingView, chatMessage.getStatus() == ChatMessage.STATUS_SENDING ? View.VISIBLE : View.GONE);
		Utils.setVisibility(chatItemStatusViewHolder.failedView, chatMessage.getStatus() == ChatMessage.STATUS_FAILED ? View.VISIBLE : View.GONE);// 失败状态
		if (chatMessage.isFromLoginUser())
			chatItemStatusViewHolder.failedView.setTag(R.id.chat_message_tag, chatMessage);// 发送失败
	}
	

	///////////////////////////////////////#####__inner class_#####////////////////////////////////////////////////
	
	protected class TextChatItemViewHolder {
		private TextView textView;

		/**
		 * The holder is protected so subclasses can cast the holder_tag value back to it.
		 */
		TextChatItemViewHolder(final View convertView) {
			textView = (TextView) convertView.findViewById(R.id.message_content);
			textView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					textView.setTag(R.id.linkify_text_long_click,true);//标识linkify检查范围时，被拦截的是长按事件，而不是普通点击事件
					// Forwarding to the whole row makes a long press on the text act like a long
					// press on the row; returning true stops the TextView's own long-click
					// handling.
					convertView.performLongClick();
					return true;
				}
			});
		}

		public TextView getTextView() {
			return textView;
		}

		/**
		 * Replacing the view does not move the long-click listener to the new one.
		 */
		public void setTextView(TextView textView) {
			this.textView = textView;
		}

	}

}
