package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.controller.activity.ChatMessageCenter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownProgressBar;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 聊天列表适配器: rows of single and group chats and the aggregate rows of knocks and system
 * notifications. The row, its avatar and its countdown bar carry the session under
 * chat_preview_tag; a secret chat's avatar also carries the secret id as its plain tag.
 */
public class ChatListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private DisplayImageOptions displayImageOptions;
	private CountDownProgressBar.CountdownCallback countdownCallback;
	private List<ChatSession> chatSessions;
	private int sendStatusIconSize;
	private int firstVisibleItem;

	public ChatListAdapter(Context context, CountDownProgressBar.CountdownCallback countdownCallback,
			List<ChatSession> chatSessions) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.countdownCallback = countdownCallback;
		this.chatSessions = new ArrayList<ChatSession>();
		displayImageOptions = Utils.getAvatarDisplayImageOptions(context.getResources()
				.getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));
		sendStatusIconSize = context.getResources().getDimensionPixelSize(R.dimen.send_status_icon_size);
		setChatSessions(chatSessions);
	}

	/**
	 * The sessions are copied into the adapter's own list; null empties it.
	 */
	public void setChatSessions(List<ChatSession> chatSessions) {
		if (this.chatSessions != chatSessions) {
			this.chatSessions.clear();
			if (chatSessions != null) {
				this.chatSessions.addAll(chatSessions);
			}
		}
		notifyDataSetChanged();
	}

	public List<ChatSession> getChatSessions() {
		return chatSessions;
	}

	@Override
	public int getCount() {
		return chatSessions.size();
	}

	@Override
	public ChatSession getItem(int position) {
		return chatSessions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only chats with one other person can be given a remark.
	 */
	public boolean getItemRemarkable(int position) {
		ChatSession chatSession = getItem(position);
		return chatSession.getChatSessionType() == ChatSession.ChatSessionType.CHAT
				&& chatSession.getChat() instanceof MobileSingleChat;
	}

	public void setFirstVisibleItem(int firstVisibleItem) {
		this.firstVisibleItem = firstVisibleItem;
	}

	/**
	 * The position of the next session with unread messages after the first visible one, wrapping
	 * round to the top; the top of the list when none is unread.
	 */
	public int getNextUnreadPosition() {
		int count = chatSessions.size();
		for (int i = 1; i <= count; i++) {
			int position = (Math.max(firstVisibleItem, 0) + i) % count;
			if (chatSessions.get(position).getUnreadCount() > 0) {
				return position;
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_list_item_base, parent, false);
			holder = new ChatViewHolder(convertView);
			convertView.setTag(R.id.holder_tag, holder);
		} else {
			holder = (ChatViewHolder) convertView.getTag(R.id.holder_tag);
		}
		ChatSession chatSession = getItem(position);
		convertView.setTag(R.id.chat_preview_tag, chatSession);
		holder.display(chatSession);
		return convertView;
	}

	private class ChatViewHolder {
		private ImageView avatarView;
		private TextView titleView;
		private TextView lastMessageView;
		private TextView timeView;
		private TextView unreadCountView;
		private CountDownProgressBar countDownView;

		public ChatViewHolder(View convertView) {
			avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			titleView = (TextView) convertView.findViewById(R.id.title);
			lastMessageView = (TextView) convertView.findViewById(R.id.last_message);
			timeView = (TextView) convertView.findViewById(R.id.time);
			unreadCountView = (TextView) convertView.findViewById(R.id.unread_count);
			countDownView = (CountDownProgressBar) convertView.findViewById(R.id.progress);
		}

		protected void display(ChatSession chatSession) {
			avatarView.setTag(R.id.chat_preview_tag, chatSession);
			avatarView.setTag(null);
			countDownView.setTag(R.id.chat_preview_tag, chatSession);
			countDownView.stop();
			countDownView.setCountdownCallback(null);
			Utils.setVisibility(countDownView, View.GONE);

			MobileChat chat = chatSession.getChat();
			ChatMessage lastMessage = chat == null ? null : ChatMessageCenter.getInstance()
					.getLastChatMessageByChatId(chat.getChatId());
			displayLastMessage(lastMessage);
			timeView.setText(chatSession.getLastUpdateTime() > 0 ? Utils.calcDisplayTimePoint(new Date(chatSession
					.getLastUpdateTime())) : "");

			long count = chatSession.getUnreadCount();
			if (count == 0) {
				Utils.setVisibility(unreadCountView, View.GONE);
			} else {
				unreadCountView.setText(Utils.getFormattedNum(count));
				Utils.setVisibility(unreadCountView, View.VISIBLE);
			}

			switch (chatSession.getChatSessionType()) {
			case ChatSession.ChatSessionType.KNOCK_AGGREGATE:
				titleView.setText(R.string.label_chat_knock);
				avatarView.setImageResource(R.drawable.ic_default_avatar);
				break;
			case ChatSession.ChatSessionType.SYS_NOTIFICATION:
				titleView.setText(R.string.sys_notification);
				avatarView.setImageResource(R.drawable.ic_default_avatar);
				if (chatSession.getLastSysNotification() != null) {
					lastMessageView.setText(chatSession.getLastSysNotification().getTitle());
				}
				break;
			default:
				displayChat(chatSession, chat);
				break;
			}
		}

		private void displayLastMessage(ChatMessage lastMessage) {
			Drawable statusDrawable = null;
			if (lastMessage != null) {
				switch (lastMessage.getStatus()) {
				// sending
				case ChatMessage.STATUS_SENDING:
					statusDrawable = context.getResources().getDrawable(R.drawable.ic_chat_list_sending);
					break;
				// send failed
				case ChatMessage.STATUS_FAILED:
					statusDrawable = context.getResources().getDrawable(R.drawable.ic_chat_list_send_failed);
					break;
				}
				if (statusDrawable != null) {
					statusDrawable.setBounds(0, 0, sendStatusIconSize, sendStatusIconSize);
				}
			}
			lastMessageView.setCompoundDrawables(statusDrawable, null, null, null);
			String lastMessageContent = Utils.convertLastMessage(lastMessage);
			if (StringUtils.isNotEmpty(lastMessageContent)) {
				EmoticonHelper.setEmoticonText(lastMessageView, lastMessageContent);
			} else {
				lastMessageView.setText("");
			}
		}

		private void displayChat(ChatSession chatSession, MobileChat chat) {
			if (chat instanceof MobileGroupChat) {
				MobileGroupChat groupChat = (MobileGroupChat) chat;
				titleView.setText(groupChat.getName());
				ImageLoader.getInstance().displayImage(groupChat.getIcon(), avatarView, displayImageOptions);
			} else if (chat instanceof MobileSingleChat) {
				MobileSingleChat singleChat = (MobileSingleChat) chat;
				if (StringUtils.isNotBlank(singleChat.getRemark())) {
					titleView.setText(singleChat.getRemark());
				} else if (chat instanceof MobileSecretChat) {
					titleView.setText(((MobileSecretChat) chat).getSecretContent());
				} else {
					titleView.setText(R.string.chat_detail_start);
				}
				if (chat instanceof MobileSecretChat) {
					// The info click opens the secret the chat started from.
					avatarView.setTag(((MobileSecretChat) chat).getSecretId());
				}
				ImageLoader.getInstance().displayImage(
						singleChat.getConverser() == null ? null : singleChat.getConverser().getAvatar(), avatarView,
						displayImageOptions);
				displayCountDown(chatSession, singleChat);
			} else {
				titleView.setText("");
				avatarView.setImageResource(R.drawable.ic_default_avatar);
			}
		}

		/**
		 * Same reckoning as the chat screen: the stored time left, less what passed since the
		 * session last computed it.
		 */
		private void displayCountDown(ChatSession chatSession, MobileSingleChat singleChat) {
			Long remainTimeInMs = singleChat.getRemainTimeInMs();
			if (singleChat.getTotalTimeInMs() == 0 || remainTimeInMs == null) {
				return;
			}
			long elapsed = chatSession.getLastCalRemainTimeInMs() > 0 ? System.currentTimeMillis()
					- chatSession.getLastCalRemainTimeInMs() : 0;
			if (remainTimeInMs > elapsed) {
				Utils.setVisibility(countDownView, View.VISIBLE);
				countDownView.setCountdownCallback(countdownCallback);
				countDownView.start(singleChat.getTotalTimeInMs(), remainTimeInMs - elapsed);
			}
		}
	}
}
