/*
 * Builds and fills the chat row for a secret message: getChatItemView inflates a fixed-size card
 * and attaches a holder, and display later binds one message to it. The card shows the secret text
 * over a rounded image loaded through the shared ImageLoader. The shared status views show sending
 * or failed only for the login user's own messages.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSecret;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.util.Utils;

public class SecretMessageChatItemBuilder extends BaseChatItemBuilder {
	private LayoutInflater inflater;
	/**
	 * Pixel height of the title strip, added to the square image area when the row is sized.
	 */
	private int secretTitleHeight = 0;
	private DisplayImageOptions displayImageOptions;

	public SecretMessageChatItemBuilder(Context context, DisplayMetrics metrics) {
		super(context, metrics);
		this.inflater = LayoutInflater.from(context);
		Resources res = context.getResources();
		this.secretTitleHeight = res.getDimensionPixelSize(R.dimen.chat_secret_message_item_title_height);
		// Options reused for every secret image: cached in memory and on disk, decoded as RGB_565
		// (two bytes per pixel, no alpha) and drawn with corners rounded by the dimension resource
		// radius.
		this.displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(res.getDimensionPixelSize(R.dimen.chat_secret_message_item_corner_radius)))
				.build();
	}

	@Override
	public View getChatItemView(ChatMessage chatMessage) {
		// Inflating without a parent drops the layout parameters of the XML root, so the size is
		// set explicitly on the next line.
		View convertView = inflater.inflate(R.layout.chat_item_secret, null);
		// Width equals the maximum message width, and height adds the title strip; for example,
		// 600 px wide with an 80 px title gives a 600 by 680 row.
		convertView.setLayoutParams(new AbsListView.LayoutParams(loginUserMessageMaxWidth,
				loginUserMessageMaxWidth + secretTitleHeight));
		convertView.setTag(R.id.holder_tag, new ChatSecretItemViewHolder(convertView));
		return convertView;
	}

	@Override
	public void display(View childView, ChatMessage chatMessage, ChatItemStatusViewHolder chatItemStatusViewHolder) {

		// 取内容
		ChatMsgSecret msg = (ChatMsgSecret) chatMessage.getChatMsgItem();

		// 加载数据(暗号信息)
		ChatSecretItemViewHolder holder = (ChatSecretItemViewHolder) childView.getTag(R.id.holder_tag);

		holder.content.setText(msg.getSecretContent());
		// The text is black when the helper reports the image URL as a default template, and white
		// over any other image.
		holder.content.setTextColor(Utils.isDefaultSecretTemplate(msg.getSecretImageUrl()) ? Color.BLACK : Color.WHITE);
		// The default tag holds the secret id, separate from the holder kept under holder_tag, so
		// both lookups keep working.
		childView.setTag(msg.getSecretId());

		ImageLoader.getInstance().displayImage(msg.getSecretImageUrl(), holder.image, displayImageOptions);

		// 发送失败
		Utils.setVisibility(chatItemStatusViewHolder.failedView,
				chatMessage.isFromLoginUser() && chatMessage.getStatus() == ChatMessage.STATUS_FAILED ? View.VISIBLE : View.GONE);

		// 加载中
		Utils.setVisibility(chatItemStatusViewHolder.loadingView,
				chatMessage.isFromLoginUser() && chatMessage.getStatus() == ChatMessage.STATUS_SENDING ? View.VISIBLE : View.GONE);

		// 发送失败 点击重发标识
		if (chatMessage.isFromLoginUser())
			chatItemStatusViewHolder.failedView.setTag(R.id.chat_message_tag, chatMessage);
	}

	private static class ChatSecretItemViewHolder {
		private TextView content;
		private ImageView image;

		ChatSecretItemViewHolder(View convertView) {
			content = (TextView) convertView.findViewById(R.id.secret_content);
			image = (ImageView) convertView.findViewById(R.id.secret_image);
		}
	}
}
