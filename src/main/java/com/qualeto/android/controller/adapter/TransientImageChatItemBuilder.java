/*
 * Builds and binds rows for transient images. The row never shows the photo itself, only a read or
 * unread placeholder drawable. A curtain covers it while the login user's message is unread and
 * not in the normal status.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgTransientImg;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.util.Utils;

public class TransientImageChatItemBuilder extends BaseChatItemBuilder {
	private DisplayImageOptions displayImageOptions;

	public TransientImageChatItemBuilder(Context context, DisplayMetrics metrics) {
		super(context, metrics);

		// The offset variant rounds the dimension down to whole pixels.
		int cornerSize = context.getResources().getDimensionPixelOffset(R.dimen.image_message_corner_size);
		// Placeholders are cached in memory but not on disk, decoded as RGB_565 and drawn with
		// rounded corners.
		this.displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(cornerSize)).build();
	}

	@Override
	public View getChatItemView(ChatMessage chatMessage) {
		// 加载消息体
		View convertView = inflater.inflate(R.layout.chat_item_image_transient, null);
		convertView.setTag(R.id.holder_tag, new TransientImageChatItemViewHolder(convertView));
		return convertView;
	}
	
	@Override
	public void display(View childView, ChatMessage chatMessage, ChatItemStatusViewHolder chatItemStatusViewHolder) {
		ChatMsgTransientImg imageMessage = (ChatMsgTransientImg) chatMessage.getChatMsgItem();
		TransientImageChatItemViewHolder holder = (TransientImageChatItemViewHolder) childView
				.getTag(R.id.holder_tag);
				
		// The drawable resource is turned into a URI so ImageLoader can load it with these
		// options.
		String resUri = Utils.getDrawableUriFromResId(imageMessage.isRead() ? 
				R.drawable.ic_list_transient_image_view_read : R.drawable.ic_list_transient_image_view_unread);
		ImageLoader.getInstance().displayImage(resUri,  holder.imageView, displayImageOptions);
		
		if (chatMessage.isFromLoginUser())
			chatItemStatusViewHolder.failedView.setTag(R.id.chat_message_tag, chatMessage);// 发送失败
		// The status is read once and reused by the three checks below. The curtain shows only for
		// the login user's unread message whose status is not STATUS_NORMAL: a sending, unread
		// message shows both curtain and loading, and a received one never shows the curtain.
		final int status = chatMessage.getStatus();
		// Failed and loading appear only for the login user's unread messages in the matching
		// status; once the message is read, both hide.
		Utils.setVisibility(chatItemStatusViewHolder.failedView, 
				chatMessage.isFromLoginUser() && status == ChatMessage.STATUS_FAILED && !imageMessage.isRead() ? View.VISIBLE : View.GONE);// 失败状态
		
		Utils.setVisibility(chatItemStatusViewHolder.loadingView, 
				chatMessage.isFromLoginUser() && status == ChatMessage.STATUS_SENDING && !imageMessage.isRead() ? 
						View.VISIBLE : View.GONE);
		//读取过后显示图片
		Utils.setVisibility(holder.curtainView, 
				(!chatMessage.isFromLoginUser() || status == ChatMessage.STATUS_NORMAL || imageMessage.isRead()) ?
						View.GONE : View.VISIBLE);
		
		// The default tag is set to the message itself, while the holder stays reachable under
		// holder_tag.
		childView.setTag(chatMessage);
	}

	///////////////////////////////////////#####__inner class_#####////////////////////////////////////////////////

	private class TransientImageChatItemViewHolder {
		private ImageView imageView;
		private ImageView curtainView;

		TransientImageChatItemViewHolder(View convertView) {
			imageView = (ImageView) convertView.findViewById(R.id.image);
			curtainView = (ImageView) convertView.findViewById(R.id.curtain);
		}
	}

}
