/*
 * Renders a voice chat message as a bubble whose width grows with the recording length, and sets
 * its loading, failed and unread indicators. createContentView reuses a recycled view only when
 * its holder tag is a VoiceItemHolder. It then places the play icon and duration on the right for
 * the login user's messages or on the left for the converser's, and picks the icon from the voice
 * playback status. bindStatus combines the message send status with the voice item status and asks
 * the shared ChatMessageManager whether the voice was read. Both methods cast the message item to
 * ChatMsgVoice, so they expect voice messages only.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ChatMessageManager;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgVoice;
import com.qualeto.android.mimi.util.AppUtils;

public class ChatVoiceItemRenderer extends ChatItemBase {
	/**
	 * Caches the duration text and play icon found in an inflated chat_item_voice layout, so
	 * rebinding a recycled view skips the lookups.
	 */
	public static class VoiceItemHolder {
		private TextView durationView;
		private ImageView playIconView;
		
		VoiceItemHolder(View view) {
			durationView = (TextView)view.findViewById(R.id.duration);
			playIconView = (ImageView)view.findViewById(R.id.play_voice);
		}
	}
	
	private int loginUserDurationColor;
	private int converserDurationColor;
	
	/**
	 * Narrowest bubble width in pixels: 80 dp converted with the display metrics given to the
	 * constructor.
	 */
	private int minWidth;
	private ChatMessageManager chatMessageManager;
	
	public ChatVoiceItemRenderer(Context context, DisplayMetrics metrics) {
		super(context, metrics);
		
		Resources resources = context.getResources();
		loginUserDurationColor = resources.getColor(R.color.chat_voice_duration_login_user);
		converserDurationColor = resources.getColor(R.color.chat_voice_duration_converser);
		
		// Fetched once from the registry singleton; bindStatus asks it whether each voice message
		// was read.
		chatMessageManager = HandlerRegistry.getInstance().getChatMessageManager();
		minWidth = AppUtils.dpToPx(metrics, 80);
	}

	@Override
	public View createContentView(ChatMessage chatMessage, View view, ViewGroup parent) {
		// A view whose holder tag is missing or of another type is not reused; a fresh layout is
		// inflated and tagged with a new holder.
		if (view == null || !(view.getTag(R.id.holder_tag) instanceof VoiceItemHolder)) {
			view = inflater.inflate(R.layout.chat_item_voice, parent, false);
			view.setTag(R.id.holder_tag, new VoiceItemHolder(view));
		}
		VoiceItemHolder holder = (VoiceItemHolder)view.getTag(R.id.holder_tag);
		
		ChatMsgVoice voice = (ChatMsgVoice)chatMessage.getChatMsgItem();
		long duration = voice.getDuration();
		holder.durationView.setTextColor(
				chatMessage.isFromLoginUser() ? loginUserDurationColor : converserDurationColor);
		// Shows whole seconds rounded up by AppUtils.toCeilSeconds, followed by a double-prime
		// mark.
		holder.durationView.setText(String.valueOf(AppUtils.toCeilSeconds(duration)) + "″");
		
		RelativeLayout.LayoutParams durationParams = (RelativeLayout.LayoutParams)holder.durationView.getLayoutParams();
		RelativeLayout.LayoutParams playIconParams = (RelativeLayout.LayoutParams)holder.playIconView.getLayoutParams();
		if(chatMessage.isFromLoginUser()) {
			// Each side rule is set and the opposite one cleared with 0, because a recycled view
			// may still carry the rules from the other sender's layout; without clearing, both
			// alignments would stay.
			playIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			playIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			
			durationParams.addRule(RelativeLayout.ALIGN_TOP, holder.playIconView.getId());
			durationParams.addRule(RelativeLayout.ALIGN_BOTTOM, holder.playIconView.getId());
			durationParams.addRule(RelativeLayout.LEFT_OF, holder.playIconView.getId());
			durationParams.addRule(RelativeLayout.RIGHT_OF, 0);
			
			holder.playIconView.setImageResource(R.drawable.ic_voice_login_user);
			// Padding mirrors the converser branch, with the narrower side towards the duration
			// text.
			holder.playIconView.setPadding(
					AppUtils.dpToPx(metrics, 4),
					AppUtils.dpToPx(metrics, 12),
					AppUtils.dpToPx(metrics, 6),
					AppUtils.dpToPx(metrics, 12)
					);
		} else {
			playIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			playIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			
			durationParams.addRule(RelativeLayout.ALIGN_TOP, holder.playIconView.getId());
			durationParams.addRule(RelativeLayout.ALIGN_BOTTOM, holder.playIconView.getId());
			durationParams.addRule(RelativeLayout.LEFT_OF, 0);
			durationParams.addRule(RelativeLayout.RIGHT_OF, holder.playIconView.getId());
			
			holder.playIconView.setImageResource(R.drawable.ic_voice_converser);
			holder.playIconView.setPadding(
					AppUtils.dpToPx(metrics, 6),
					AppUtils.dpToPx(metrics, 12),
					AppUtils.dpToPx(metrics, 4),
					AppUtils.dpToPx(metrics, 12)
					);
		}
		
		ViewGroup.LayoutParams viewParams = view.getLayoutParams();
		// Width grows linearly from minWidth with whole seconds out of 60, using integer math with
		// the multiplication done first. Example: minWidth 200, contentWidth 600, 15 s gives 200 +
		// 400 * 15 / 60 = 300 px.
		viewParams.width = minWidth + (contentWidth - minWidth) * AppUtils.toCeilSeconds(duration) / 60;
		view.setLayoutParams(viewParams);
		
		// The message goes in the plain tag, kept apart from the holder stored under
		// R.id.holder_tag.
		view.setTag(chatMessage);
		
		// PLAYING swaps in the play drawable and starts its animation, INIT restores the static
		// icon, and any other status keeps the icon set above.
		switch (voice.getStatus()) {
			case PLAYING:
				if(chatMessage.isFromLoginUser()) {
					holder.playIconView.setImageResource(R.drawable.play_voice_login_user);
				} else {
					holder.playIconView.setImageResource(R.drawable.play_voice_converser);
				}
				
				AppUtils.startDrawableAnimation(holder.playIconView);
				break;
			case INIT:
				if(chatMessage.isFromLoginUser()) {
					holder.playIconView.setImageResource(R.drawable.ic_voice_login_user);
				} else {
					holder.playIconView.setImageResource(R.drawable.ic_voice_converser);
				}
				break;
			default: 
				break;
		}
		
		return view;
	}

	@Override
	public void bindStatus(ChatMessage chatMessage, StatusHolder holder) {
		ChatMsgVoice voice = (ChatMsgVoice) chatMessage.getChatMsgItem();
		boolean showLoading = false;
		boolean showFailed = false;
		// Only the converser's messages can show the unread icon. It is further hidden while
		// chatMessageManager reports the message as visible, or while loading or failed is shown.
		boolean showUnread = true;
		
		// The login user's own messages show loading while sending and failed after a failed send,
		// and never show unread.
		if(chatMessage.isFromLoginUser()) {
			showLoading = (chatMessage.getStatus() == ChatMessage.STATUS_SENDING);
			showFailed = (chatMessage.getStatus() == ChatMessage.STATUS_FAILED);
			showUnread = false;
		}
		// The voice item status then overrides the send status for either sender: FAILED forces
		// the failed icon, DOWNLOADING forces loading.
		switch (voice.getStatus()) {
			case FAILED:
				showLoading = false;
				showFailed = true;
				break;
			case DOWNLOADING:
				showLoading = true;
				showFailed = false;
				break;
			default:
				break;
		}
		
		AppUtils.setVisibilityIfChanged(holder.loadingBar, showLoading ? View.VISIBLE : View.GONE);
		AppUtils.setVisibilityIfChanged(holder.failedIcon, showFailed ? View.VISIBLE : View.GONE);
		AppUtils.setVisibilityIfChanged(holder.unreadIcon, 
				(showUnread && !chatMessageManager.isVoiceRead(chatMessage) && !showLoading && !showFailed) ? 
					View.VISIBLE : View.GONE);
		
		// The message is re-tagged on every bind because status holders are reused across
		// messages.
		holder.failedIcon.setTag(R.id.chat_message_tag, chatMessage);
	}

}
