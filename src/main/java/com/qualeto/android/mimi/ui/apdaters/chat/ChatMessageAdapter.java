/*
 * Backs a chat list with the adapter's own copy of the messages, turning each message into a row
 * through a renderer that ChatViewFactory picks by message type. Before rendering, the adapter
 * hands the renderer the click listeners, the highlighted message id and, for group application
 * items, a link handler that opens the group chat. Each notifyDataSetChanged first recomputes
 * which messages show a time point, so every change to the list goes through that pass.
 * markLastMessageId only records the id, so it takes effect when rows are next drawn.
 */
package com.qualeto.android.mimi.ui.apdaters.chat;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.ui.ChatViewFactory;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatActivity;
import com.qualeto.android.mimi.ui.widgets.chat.ChatItemBase;
import com.qualeto.android.mimi.ui.widgets.chat.ChatItemRenderer;
import com.qualeto.android.mimi.ui.widgets.chat.ChatMessageRenderer;
import com.qualeto.android.mimi.ui.widgets.chat.GroupApplicationChatItem;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {
	protected AppModels models = AppModels.getInstance();

	/**
	 * Day of year seen by the last time-point pass; starting at -1 makes the first pass clear
	 * every cached display time.
	 */
	private int lastDisplayDay = -1;
	protected Context context;
	protected List<ChatMessage> messages;
	protected DisplayMetrics displayMetrics;

	public ChatMessageAdapter(Context context, DisplayMetrics displayMetrics) {
		this.context = context;
		this.displayMetrics = displayMetrics;
		messages = new ArrayList<ChatMessage>();
		chatViewFactory = new ChatViewFactory(displayMetrics);
	}

	private OnLongClickListener longClickListener;
	private OnClickListener likeClickListener, contentClickListener;

	public void setLongClickListener(OnLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	public void setLikeClickListener(OnClickListener likeClickListener) {
		this.likeClickListener = likeClickListener;
	}

	public void setContentClickListener(OnClickListener contentClickListener) {
		this.contentClickListener = contentClickListener;
	}

	/**
	 * A null list is ignored; otherwise the entries are copied into the adapter's own list, so
	 * later changes to the caller's list are not seen.
	 */
	public void setMessages(List<ChatMessage> messages) {
		if (messages != null) {
			this.messages.clear();
			this.messages.addAll(messages);
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns the live internal list; changes made through it get no time points until
	 * notifyDataSetChanged runs.
	 */
	public List<ChatMessage> getMessages() {
		return messages;
	}

	private ChatViewFactory chatViewFactory;

	@Override
	public int getItemViewType(int position) {
		ChatMessage item = getMessage(position);
		// The view type is the MessageType ordinal, so it stays below getViewTypeCount, which
		// ListView needs for recycling rows.
		return chatViewFactory.toMessageType(item.getType()).ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return ChatViewFactory.MessageType.values().length;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	public ChatMessage getMessage(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it changes when messages are inserted or removed above a
		// row.
		return position;
	}

	/**
	 * Message id passed to every ChatItemBase row as the one to highlight; set only by
	 * markLastMessageId.
	 */
	private String lastMessageId;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage item = getMessage(position);
		ChatMessageRenderer chatMessageRenderer = chatViewFactory.getMessageView(context, item);
		// With no renderer for this message, null is returned in place of a row view.
		if (chatMessageRenderer == null)
			return null;
		if (chatMessageRenderer instanceof ChatItemBase) {
			ChatItemBase v = (ChatItemBase) chatMessageRenderer;
			// likeClickListener is wired to the like click, and contentClickListener to the
			// content click.
			v.setLikeClickListener(likeClickListener);
			v.setContentLongClickListener(longClickListener);
			v.setContentClickListener(contentClickListener);
			v.setHighlightMsgId(lastMessageId);
		}

		if (chatMessageRenderer instanceof GroupApplicationChatItem) {
			GroupApplicationChatItem view = (GroupApplicationChatItem) chatMessageRenderer;
			// The group id is read from the clicked view's tag, and the cast needs the adapter's
			// context to be an Activity.
			view.setLinkListener(new ChatItemRenderer.ContentClickListener() {

				@Override
				public void onContentClick(View content, String linkText) {
					String groupId = (String) content.getTag();
					GroupChatActivity.start((Activity) context, groupId);

				}
			});
		}
		return chatMessageRenderer.render(item, convertView, parent);

	}

	public void addMessage(ChatMessage message) {
		// Duplicates by equals are skipped, but the notify still runs so time points are
		// recomputed.
		if (!messages.contains(message)) {
			messages.add(message);
		}
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Time points must be recomputed before the list redraws, otherwise rows show stale
		// stamps.
		updateDisplayTimes();
		super.notifyDataSetChanged();
	}

	private void updateDisplayTimes() {
		long lastTime = 0;
		ChatMessage previous = null;
		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		for (ChatMessage message : messages) {
			// The first message gets lastTime 0, so it always shows a time point.
			lastTime = previous != null ? previous.getTime() : 0;
			long time = message.getTime();
			// On the first pass or after the day changes, cached labels are dropped so each one is
			// formatted again for the new day.
			if (lastDisplayDay != currentDay) {
				message.setDisplayTime(null);// clean last day time
			}
			// a time point is shown when more than five minutes passed since the previous message
			if (lastTime == 0 || (time - lastTime) > 300000L) {
				message.setNeedShowTimePoint(true);
				if (message.getDisplayTime() == null) {
					message.setDisplayTime(AppUtils.formatChatTime(new Date(message.getTime())));
				}
			} else {
				// A message inside the five-minute window still keeps its time point if an earlier
				// pass gave it a display time.
				message.setNeedShowTimePoint(message.getDisplayTime() != null);
			}
			previous = message;
		}
		lastDisplayDay = currentDay;
	}

	public void removeMessage(ChatMessage model) {
		// The message is also dropped from the shared message cache in AppModels, not just from
		// this list.
		models.getMessageCache().removeMessage(model);
		messages.remove(model);
		notifyDataSetChanged();
	}

	public void markLastMessageId(int offset) {
		// The offset counts back from the end: with 10 messages, offset 3 marks index 7; offset 0
		// or more than the size is ignored.
		int offSetIndex = messages.size() - offset;
		if (offSetIndex < 0 || offSetIndex >= messages.size())
			return;
		lastMessageId = messages.get(offSetIndex).getMsgId();
	}

	public boolean isLastMessageFromUser() {
		// Scans from newest to oldest, skipping non-normal messages; the first normal one decides,
		// and an empty list gives false.
		for (int i = messages.size() - 1; i >= 0; i--) {
			// only the latest message with status 0 is checked
			if (messages.get(i).getStatus() != ChatMessage.STATUS_NORMAL)
				continue;
			ChatMessage lastChatMessage = messages.get(i);
			if (lastChatMessage.isUserMessage() && lastChatMessage.isFromLoginUser())
				return true;
			else
				return false;
		}
		return false;
	}
}
