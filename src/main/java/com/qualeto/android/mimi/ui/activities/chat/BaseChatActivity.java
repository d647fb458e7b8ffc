/*
 * Runs the shared screen for one chat conversation: a ListView of messages fed by
 * ChatMessageAdapter, a bottom panel for text, emoticons, images and voice, and voice playback
 * whose route follows the proximity sensor and headset plugging. Subclasses supply the chat
 * through getChat(), the send parameters, the menu icon and initChat(). onCreate binds the views,
 * builds the bottom panel and voice hint, calls initChat, restores the draft and only then
 * registers the send-result and cache observers. Outgoing messages pass through sendMessage, which
 * waits for the user's privilege before adding them to the list. onResume and onPause pair up the
 * current chat id, the sensor listener, the headset receiver and the saved draft.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.util.SimpleArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ChatMessageManager;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.VoicePlayer;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.Violation;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgText;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgTransientImg;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgVoice;
import com.qualeto.android.mimi.models.entities.chat.SendMessageResult;
import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.observers.ChatResultObserver;
import com.qualeto.android.mimi.models.support.AudioRouteManager;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.controller.HeadsetPlugReceiver;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.OnStatusChangeListener;
import com.qualeto.android.mimi.ui.ReportDialog;
import com.qualeto.android.mimi.ui.VoiceAuditionListener;
import com.qualeto.android.mimi.ui.activities.BaseImageHandlerActivity;
import com.qualeto.android.mimi.ui.activities.TransientImageActivity;
import com.qualeto.android.mimi.ui.apdaters.chat.ChatMessageAdapter;
import com.qualeto.android.mimi.ui.apdaters.DialogFactory;
import com.qualeto.android.mimi.ui.widgets.ItemsDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.chat.ChatMoreNewMessageBar;
import com.qualeto.android.mimi.ui.widgets.chat.VoiceAuditionOptionsGallery;
import com.qualeto.android.mimi.ui.widgets.chat.VoicePlayModeHint;
import com.qualeto.android.mimi.ui.widgets.chat.VoiceRecordPanel;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ChatBottomPan;
import com.qualeto.android.mimi.util.CircleHelper;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements SensorEventListener for the proximity sensor that switches voice playback, and
 * OnScrollListener so the new-messages bar hides once the list reaches its end.
 */
public abstract class BaseChatActivity extends BaseImageHandlerActivity implements SensorEventListener, AbsListView.OnScrollListener {
	private static final Logger LOG = LoggerFactory.getLogger(BaseChatActivity.class);

	/**
	 * Kept so that showPrivilegeDialog can tell whether a privilege dialog is still on screen and
	 * avoid stacking a second one.
	 */
	private AlertDialog privilegeDialog;

	/**
	 * Set in onImageSelected and read back in onUnhandledResult for request code 12, whose result
	 * only carries the autoRemove flag and not the image path.
	 */
	private String pendingImagePath;
	/**
	 * Built once in setupHeadsetReceiver and reused by onResume to register headsetReceiver again.
	 */
	private IntentFilter headsetFilter;

	private HeadsetPlugReceiver headsetReceiver;

	/**
	 * Proximity screen-off lock: onSensorChanged acquires it when something is near during
	 * playback and releases it when the reading returns to the far value; onDestroy releases it if
	 * still held.
	 */
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	private SensorManager sensorManager;

	/**
	 * Registered in registerObservers and removed in onDestroy; every callback first compares its
	 * chat id with getChat(), so results for other chats are ignored.
	 */
	private ChatResultObserver chatObserver = new ChatResultObserver() {

		@Override
		protected void onMessageSendFailed(String chatId, int code, String errorMessage) {
			if (StringUtils.equals(chatId, getChat().getChatId())) {
				// Error codes choose the feedback: a credit-level code opens the privilege dialog
				// with the user's cached privilege, an organization-validation code opens that
				// dialog with the server message, and any other code only shows a toast when the
				// server sent a non-blank message.
				if (code == MobileErrorCode.INADEQUATE_CREDIT_LEVEL.getCode()) {
					showPrivilegeDialog(UserProfileLoader.getInstance().getPrivilege(), "发起私聊");
				} else if (code == MobileErrorCode.ORGANIZATION_VALIDATION_NEEDED.getCode()) {
					CircleHelper.showOrgValidationDialog(BaseChatActivity.this, errorMessage);
				} else {
					if (StringUtils.isNotBlank(errorMessage)) {
						toastHelper.showText(errorMessage, Toast.LENGTH_LONG);
					}
				}
				// Redraws the list for every failure in this chat, even when no dialog or toast
				// was shown, so the message's failed state becomes visible.
				getMessageAdapter().notifyDataSetChanged();
			}
		}

		@Override
		protected void onMessageSent(SendMessageResult sendResult) {
			// A successful send in this chat scrolls to the newest message and asks the subclass
			// to refresh its chat information.
			if (StringUtils.equals(sendResult.getChatId(), getChat().getChatId())) {
				scrollToBottom();
				refreshChatInfo();
			}
		}
	};

	/**
	 * Rebuilds the adapter's whole list from the message cache whenever the changed cache key
	 * equals the current chat id; the null check on getChat() keeps a change that arrives while no
	 * chat is set from failing.
	 */
	private ObservableCache.Observer2 cacheObserver = new ObservableCache.Observer2() {
		@Override
		public void onChanged(ObservableCache.ChangeEvent event) {
			if (getChat() != null) {
				if (StringUtils.equals(getChat().getChatId(), event.getKey())) {
					getMessageAdapter().setMessages(appContainer.getMessageCache().getMessages(getChat().getChatId()));
				}
			}
		}
	};

	/**
	 * 根视图，底部面板添加在其中
	 */
	private LinearLayout rootContainer;
	protected ListView messageList;
	protected ChatMoreNewMessageBar newMessagesBar;
	private TextView playVoiceModeView;

	protected EditText editBox;
	protected ImageButton emoticonButton;
	protected ImageButton sendButton;
	protected ImageView addButton;
	protected ImageView voiceButton;

	protected TextView chatLayerView;
	protected FrameLayout fixedHeader;
	protected ImageView avatarView;
	private com.nostra13.universalimageloader.core.DisplayImageOptions avatarOptions;
	protected View morphView;
	protected ImageView triangleView;

	private VoicePlayModeHint voicePlayModeHint;
	protected ChatMessageManager messageManager;

	protected FileCache fileCache;
	protected ApiErrors jsonMapper;
	private ChatMessageAdapter messageAdapter;

	protected ChatBottomPan bottomPan;
	/**
	 * 输入法是否已弹出
	 */
	protected boolean keyboardShown;

	protected ScopedUser defaultUser;
	protected ScopedUser currentUser;

	protected MenuItem infoMenuItem;

	/**
	 * Creates the adapter on first use and wires it to messageList, so bindViews must already have
	 * run; later calls return the same instance.
	 */
	protected final ChatMessageAdapter getMessageAdapter() {
		if (messageAdapter == null) {
			messageAdapter = new ChatMessageAdapter(this, displayMetrics);
			attachAdapter(messageAdapter);

			messageAdapter.setLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The view is tagged before the action dialog is built, so the tag is already
					// set while showMessageActions runs.
					v.setTag(R.id.linkify_text_long_click, true);
					showMessageActions(v);
					return true;
				}
			});

			messageAdapter.setLikeClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The like handler reads the message from the view's plain tag, while the
					// other handlers read it from the R.id.chat_message_tag key.
					ChatMessage chatMessage = (ChatMessage) v.getTag();
					messageManager.toggleLike(chatMessage);
					getMessageAdapter().notifyDataSetChanged();
				}
			});

			messageAdapter.setContentClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onMessageClick(v);
				}
			});
		}

		return messageAdapter;
	}

	protected void attachAdapter(ChatMessageAdapter adapter) {
		messageList.setAdapter(adapter);
	}

	protected void onMessageClick(View v) {
		hideKeyboard();

		// Content views carry their message under R.id.chat_message_tag; a missing tag is only
		// logged, and messages that are neither transient images nor voice do nothing on click.
		ChatMessage chatMsg = (ChatMessage) v.getTag(R.id.chat_message_tag);

		if (chatMsg == null) {
			LOG.error("chatMessage == null!!!");
		} else if (chatMsg.isTransientImage()) {
			openTransientImage(chatMsg);
		} else if (chatMsg.isVoice()) {
			playVoice(chatMsg);
		}
	}

	private void openTransientImage(ChatMessage chatMsg) {
		ChatMsgTransientImg imageMsg = (ChatMsgTransientImg) chatMsg.getChatMsgItem();
		// Only a message in normal status whose image is still unread opens; a failed or sending
		// message, or an image already read, is ignored.
		if (chatMsg.getStatus() != ChatMessage.STATUS_NORMAL || imageMsg.isRead()) {
			return;
		}
		// The sender can always open their own transient image; a received one opens only when the
		// user's settings allow reading transient images, otherwise an explanatory dialog is
		// shown.
		if (chatMsg.isFromLoginUser() || userService.getUserSettings().isTransientImageReadEnabled()) {
			TransientImageActivity.start(BaseChatActivity.this, getChat().getChatId(), imageMsg.getUrl(), imageMsg.getThumbUrl(),
					chatMsg.getMsgId(), false);
		} else {
			ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
			builder.setMessage(R.string.image_read_disable);
			builder.setNeutralButton(R.string.default_negative_button_text_only, null);
			builder.show();
		}
	}

	/**
	 * Builds a keyed menu for the long-pressed message: 1 like or unlike, 2 copy, 4 delete, 5
	 * switch voice output, 6 report. Keys 3 and 4 are also used by clickOnRetrySend, so the
	 * numbers are shared between both dialogs.
	 */
	protected void showMessageActions(View v) {
		final ChatMessage chatMessage = (ChatMessage) v.getTag(R.id.chat_message_tag);

		final SimpleArrayMap<Integer, Integer> items = new SimpleArrayMap<Integer, Integer>();
		// Like is offered only when the subclass enables it through supportsLike() and the message
		// came from someone else; the label depends on whether the current user already liked it.
		if (supportsLike() && !chatMessage.isFromLoginUser()) {
			final int likeResId = BooleanUtils.isTrue(Boolean.valueOf(chatMessage.isLikedByCurUser())) ? R.string.message_action_cancel_like : R.string.message_action_like;
			items.put(1, likeResId);
		}

		if (chatMessage.getType() == ChatMessage.Type.TEXT) {
			items.put(2, R.string.message_action_copy);
		}

		// Delete appears only for messages whose send failed.
		if (chatMessage.getStatus() == ChatMessage.STATUS_FAILED) {
			items.put(4, R.string.message_action_delete);
		}

		// Voice messages get the output switch, labelled with the mode they would switch to;
		// report is offered only for non-voice messages from other users.
		if (chatMessage.isVoice()) {
			final boolean isSpeakerMode = voicePlayModeHint.isSpeakerMode();
			final int voiceModeResId = isSpeakerMode ? R.string.message_action_play_voice_earpiece : R.string.message_action_play_voice_speaker;
			items.put(5, voiceModeResId);
		} else if (!chatMessage.isFromLoginUser()) {
			items.put(6, R.string.message_action_report);
		}

		ItemsDialogBuilder itemsDialog = new ItemsDialogBuilder(this, displayMetrics, eventBus);
		itemsDialog.setTitle(R.string.dialog_title_group_chat_action);
		itemsDialog.showItems(items, new ItemsDialogBuilder.OnItemSelectListener() {
			@Override
			public void onItemSelected(int key) {
				switch (key) {
				case 1:
					messageManager.toggleLike(chatMessage);
					getMessageAdapter().notifyDataSetChanged();
					break;
				case 2:
					if (chatMessage.isText()) {
						ChatMsgText textChatMessageItem = (ChatMsgText) chatMessage.getChatMsgItem();
						AppUtils.copyToClipboard(textChatMessageItem.getContent());
					}
					break;
				case 4:
					getMessageAdapter().removeMessage(chatMessage);
					break;
				case 5:
					// Flips speaker/earpiece mode, shows the mode hint for 2500 ms unless guidance
					// is suppressed by a headset, and tells AudioRouteManager which route is now
					// requested.
					final boolean newMode = !voicePlayModeHint.isSpeakerMode();
					voicePlayModeHint.setSpeakerMode(newMode);
					if (!voicePlayModeHint.isGuidanceSuppressed()) {
						voicePlayModeHint.showModeHint();
						voicePlayModeHint.hideAfter(2500);
					}
					AudioRouteManager.getInstance().setSpeakerRequested(newMode);
					break;
				case 6:
					ReportDialog reportDialog = new ReportDialog(BaseChatActivity.this, displayMetrics, eventBus);
					reportDialog
							.showReportDialog("chat/report", "mid", chatMessage.getMsgId(), Violation.getReportTypeAboutChat(chatMessage.getUser()
									.isAnonymous()));
					break;
				default:
					break;
				}
			}
		});

		// The dialog is shown only when the activity is alive and at least one item applies.
		// Example: the user's own image message in normal status, in a chat without likes, gets no
		// like, copy, delete, voice or report entry, so the map stays empty and no dialog appears.
		if (!isFinishing() && items.size() > 0) {
			itemsDialog.show();
		}
	}

	/**
	 * True when the last visible row is the adapter's last row; onMessagesLoaded reads it before
	 * replacing the data.
	 */
	protected boolean isAtBottom() {
		return messageList.getLastVisiblePosition() == (messageList.getCount() - 1);
	}

	/**
	 * Messages are attributed to currentUser when one is set and otherwise to defaultUser.
	 */
	protected ScopedUser getSenderUser() {
		return currentUser == null ? defaultUser : currentUser;
	}

	/**
	 * Looks up every view from activity_base_chat; it runs right after setContentView in onCreate
	 * and before anything touches these fields.
	 */
	private void bindViews() {
		rootContainer = (LinearLayout) findViewById(R.id.container);
		messageList = (ListView) findViewById(R.id.list_view);
		newMessagesBar = (ChatMoreNewMessageBar) findViewById(R.id.new_messages_bar);
		editBox = (EditText) findViewById(R.id.edit_box);
		emoticonButton = (ImageButton) findViewById(R.id.add_emoticon);
		sendButton = (ImageButton) findViewById(R.id.send);
		addButton = (ImageView) findViewById(R.id.add);
		voiceButton = (ImageView) findViewById(R.id.add_voice);
		playVoiceModeView = (TextView) findViewById(R.id.play_voice_mode);

		chatLayerView = (TextView) findViewById(R.id.chat_layer);
		fixedHeader = (FrameLayout) findViewById(R.id.fixed_header);
		avatarView = (ImageView) findViewById(R.id.avatar);
		morphView = findViewById(R.id.morph);
		triangleView = (ImageView) findViewById(R.id.triangle);
	}

	/**
	 * Hook called after each text change in editBox; empty here for subclasses to override.
	 */
	protected void onInputChanged(Editable s) {
	}

	/**
	 * Defaults to false, which keeps the like entry out of showMessageActions.
	 */
	protected boolean supportsLike() {
		return false;
	}

	public void clickOnSend(View v) {
		sendText(editBox.getText().toString());
	}

	/**
	 * Used both to resend a failed message and to replay a voice message; a view without a message
	 * tag is ignored.
	 */
	public void clickOnRetrySend(View v) {
		final ChatMessage chatMsg = (ChatMessage) v.getTag(R.id.chat_message_tag);
		if (chatMsg == null) {
			return;
		}

		// A message without a user gets the current sender before it can be resent.
		if (chatMsg.getUser() == null) {
			chatMsg.setUser(getSenderUser());
		}

		// 重发语音消息时，重新播放
		if (chatMsg.isVoice() && chatMsg.getStatus() == ChatMessage.STATUS_NORMAL) {
			hideKeyboard();
			playVoice(chatMsg);
			return;
		}

		// Any other message state opens a two-item dialog with resend (3) and delete (4); resend
		// goes through sendMessage and its privilege check again.
		final SimpleArrayMap<Integer, Integer> items = new SimpleArrayMap<Integer, Integer>();
		items.put(3, R.string.message_action_resend);
		items.put(4, R.string.message_action_delete);

		ItemsDialogBuilder itemsDialog = new ItemsDialogBuilder(this, displayMetrics, eventBus);
		itemsDialog.setTitle(R.string.dialog_title_message);
		itemsDialog.showItems(items, new ItemsDialogBuilder.OnItemSelectListener() {

			@Override
			public void onItemSelected(int key) {
				switch (key) {
				case 3:
					sendMessage(chatMsg);
					break;
				case 4:
					getMessageAdapter().removeMessage(chatMsg);
					break;
				default:
					break;
				}

			}
		});

		if (!isFinishing()) {
			itemsDialog.show();
		}
	}

	public abstract void clickOnAvatar(View v);

	protected void showPrivilegeDialog(UserPrivilege userPrivilege, String partialTitle) {
		// Unless a dialog is already showing, it is built again from this call's privilege and
		// title.
		if (privilegeDialog == null || !privilegeDialog.isShowing()) {
			privilegeDialog = DialogFactory.createPrivilegeDialog(this, userPrivilege, partialTitle);
			privilegeDialog.show();
		}
	}

	/**
	 * Builds a text message for the current chat from the current sender and hands it to
	 * sendMessage; the edit box is cleared right after the request is made.
	 */
	private void sendText(final String text) {
		ChatMessage msg = messageManager.createTextMessage(getChat().getChatId(), getSenderUser(), text);
		sendMessage(msg);
		editBox.setText("");
	}

	private void sendImage(String path, boolean autoRemove) {
		final ChatMessage msg = messageManager.createImageMessage(getChat().getChatId(), getSenderUser(), path, autoRemove);
		sendMessage(msg);
	}

	/**
	 * Sending is asynchronous: UserProfileLoader supplies the profile and privilege, and only if
	 * the privilege allows chat messages are the subclass's send parameters filled in and the
	 * message added to the adapter and scrolled into view; otherwise the privilege dialog opens
	 * and the message is not added.
	 */
	private void sendMessage(final ChatMessage message) {
		UserProfileLoader.UserProfileCallback callback = new UserProfileLoader.UserProfileCallback() {

			@Override
			public void onProfileReady(UserProfile userProfile, UserPrivilege userPrivilege) {
				if (userPrivilege.isCanSendChatMessage()) {
					messageManager.fillSendParams(getSendParams(), message);
					getMessageAdapter().addMessage(message);
					scrollToBottom();

				} else {
					showPrivilegeDialog(userPrivilege, "发消息");
				}
			}
		};
		UserProfileLoader.getInstance().requireProfileAndPrivilege(this, callback, false);
	}

	protected abstract Map<String, Object> getSendParams();

	/**
	 * Hides the soft keyboard using the bottom panel's input field and closes any open child
	 * panel.
	 */
	private void hideKeyboard() {
		AppUtils.hideSoftInput(inputMethodManager, bottomPan.getInputEditText().getWindowToken());
		bottomPan.clearPan();
	}

	public void clickOnEmoticonBottomPan(View v) {
		bottomPan.clickOnEmoticonBottomPan(v);
	}

	public void clickOnEmoticonItem(View v) {
		EmoticonHelper.clickOnEmoticonItem(editBox, v);
	}

	public void clickOnDeleteEmoticonItem(View v) {
		EmoticonHelper.clickOnDeleteEmoticonItem(editBox, v);
	}

	public void clickOnVoicePan(View v) {
		bottomPan.onVoiceButtonClick(v);
	}

	/**
	 * Voice id reported by the last onPlaying callback, cleared when playback completes or stops;
	 * playVoice compares it to decide whether a tap stops the current voice.
	 */
	private String playingVoiceId;

	/**
	 * 播放语音消息；若该语音正在播放则停止播放。
	 */
	private void playVoice(final ChatMessage msg) {
		// A null message only hides the play-mode hint.
		if (msg == null) {
			voicePlayModeHint.hideHint();
			return;
		}

		// The read state is taken once, when playback is requested, and later decides the autoOnly flag
		// for the follow-on queue.
		final boolean isRead = messageManager.isVoiceRead(msg);
		final ChatMsgVoice voice = (ChatMsgVoice) msg.getChatMsgItem();
		final String currentVoiceId = voice.getVoiceId();
		// Tapping the voice that is currently playing stops it; tapping any other voice stops the
		// player, installs a fresh listener bound to this message and starts it.
		if (VoicePlayer.getInstance().isPlaying() && StringUtils.equals(playingVoiceId, currentVoiceId)) {
			VoicePlayer.getInstance().stop();
		} else {
			VoicePlayer.getInstance().stop();
			VoicePlayer.getInstance().setListener(new VoicePlayer.PlaybackListener() {

				@Override
				public void onDownloading(ChatMessage message) {
					((ChatMsgVoice) message.getChatMsgItem()).setStatus(ChatMsgVoice.VoiceStatus.DOWNLOADING);
					refreshVoiceMessage(message);
				}

				@Override
				public void onDownloaded(ChatMessage message) {
					((ChatMsgVoice) message.getChatMsgItem()).setStatus(ChatMsgVoice.VoiceStatus.EXIST);
					refreshVoiceMessage(message);
					appContainer.getMessageCache().updateMessage(msg);
					// Follow-on queueing happens only when the downloaded message is the one that
					// was tapped, matched by server id or local id; autoOnly is the inverse of the
					// read state captured above, so an unread tapped voice passes true.
					if (StringUtils.equals(message.getMsgId(), msg.getMsgId()) || StringUtils.equals(message.getLocalId(), msg.getLocalId())) {
						queueVoicesAfter(message, !isRead);
					}
				}

				@Override
				public void onDownloadFailed(ChatMessage message) {
					((ChatMsgVoice) message.getChatMsgItem()).setStatus(ChatMsgVoice.VoiceStatus.FAILED);
					refreshVoiceMessage(message);
				}

				@Override
				public void onIdle(ChatMessage message) {
					((ChatMsgVoice) message.getChatMsgItem()).setStatus(ChatMsgVoice.VoiceStatus.INIT);
					refreshVoiceMessage(message);
				}

				@Override
				public void onPlaying(ChatMessage message) {
					ChatMsgVoice playingVoice = (ChatMsgVoice) message.getChatMsgItem();
					playingVoiceId = playingVoice.getVoiceId();
					playingVoice.setStatus(ChatMsgVoice.VoiceStatus.PLAYING);
					refreshVoiceMessage(message);
					// Only voices received from others are marked read in the cache, with their
					// message id and time; the user's own voices keep their state.
					if (!message.isFromLoginUser()) {
						appContainer.getMessageCache().markVoiceRead(message.getMsgId(), message.getTime());
						getMessageAdapter().notifyDataSetChanged();
						appContainer.getMessageCache().updateMessage(msg);
					}
					// In earpiece mode, or when a headset suppresses guidance, the hint is hidden
					// while the player reports playing and shown otherwise.
					if (!voicePlayModeHint.isSpeakerMode() || voicePlayModeHint.isGuidanceSuppressed()) {
						if (VoicePlayer.getInstance().isPlaying()) {
							voicePlayModeHint.hideHint();
						} else {
							voicePlayModeHint.showModeHint();
						}
					}
				}

				@Override
				public void onCompleted(ChatMessage message) {
					onPlaybackEnded(message);
				}

				@Override
				public void onStopped(ChatMessage message) {
					onPlaybackEnded(message);
				}

				// Shared by completion and stop: clears playingVoiceId so the next tap starts
				// playback again, resets the voice to INIT, and hides the hint unless speaker mode
				// with guidance active.
				private void onPlaybackEnded(ChatMessage message) {
					playingVoiceId = null;
					if (message != null && message.getChatMsgItem() != null) {
						((ChatMsgVoice) message.getChatMsgItem()).setStatus(ChatMsgVoice.VoiceStatus.INIT);
						refreshVoiceMessage(message);
					}
					if (!voicePlayModeHint.isSpeakerMode() || voicePlayModeHint.isGuidanceSuppressed()) {
						voicePlayModeHint.hideHint();
					}
				}
			});
			// Starts the tapped voice with the flag true; later voices are added by
			// queueVoicesAfter once its download finishes.
			VoicePlayer.getInstance().play(msg, true);
		}
	}

	/**
	 * Queues every voice message that comes after currentMsg in list order and that messageManager
	 * reports as not read. Earlier messages are never queued. If currentMsg's voice id is not
	 * in the list, nothing is queued.
	 */
	private void queueVoicesAfter(ChatMessage currentMsg, boolean autoOnly) {
		final ChatMsgVoice currentVoice = (ChatMsgVoice) currentMsg.getChatMsgItem();
		final String currentVoiceId = currentVoice.getVoiceId();
		// Example: voices A, B, C, D with B current, C read and D unread; A is skipped because
		// passedCurrent is still false, B sets the flag, C is skipped as read and only D is passed
		// to play. Non-voice messages are skipped before the id comparison.
		boolean passedCurrent = false;
		for (ChatMessage msg : getMessageAdapter().getMessages()) {
			if (!msg.isVoice()) {
				continue;
			}
			final ChatMsgVoice voice = (ChatMsgVoice) msg.getChatMsgItem();
			final String voiceId = voice.getVoiceId();
			if (StringUtils.equals(voiceId, currentVoiceId)) {
				passedCurrent = true;
				continue;
			}
			if (passedCurrent && !messageManager.isVoiceRead(msg)) {
				VoicePlayer.getInstance().play(msg, autoOnly);
			}
		}
	}

	/**
	 * 引擎内部临时构建的一条消息和实际插入列表中的同一条消息不是同一个对象，为避免列表中的消息状态不随着引擎的状态变化而变化，
	 * 在要求引擎更新状态之后还需要更新相应的列表中的消息状态。
	 */
	private void refreshVoiceMessage(ChatMessage newMsg) {
		for (ChatMessage msg : getMessageAdapter().getMessages()) {
			if (!msg.isVoice()) {
				continue;
			}
			// A message that already has a server id is matched by it; one without a server id,
			// such as an unsent one, is matched by its local id. Only the first match is updated,
			// then the loop stops.
			if ((StringUtils.isNotEmpty(newMsg.getMsgId()) && StringUtils.equals(newMsg.getMsgId(), msg.getMsgId()))
					|| (StringUtils.isEmpty(newMsg.getMsgId()) && StringUtils.equals(newMsg.getLocalId(), msg.getLocalId()))) {
				msg.update(newMsg);
				getMessageAdapter().notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * The gallery's selected position is used as the ordinal into VoiceAudition.values(), the same
	 * mapping onUnhandledResult uses in reverse with ordinal(); nothing happens while the voice
	 * panel does not exist.
	 */
	public void clickOnVoiceAudition(View v) {
		VoiceAuditionOptionsGallery gallery = getAuditionGallery();
		if (gallery != null) {
			int position = gallery.getSelectedItemPosition();
			VoiceAuditionActivity.launch(this, VoiceAudition.values()[position]);
		}
	}

	public void clickOnMoreNewMessageBar(View v) {
		scrollToBottom();
	}

	protected abstract int getInfoIcon();

	protected abstract ChatBase getChat();

	protected abstract boolean showInfoMenu();

	protected abstract void refreshChatInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, as Android requires feature
		// requests to come before content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_base_chat);
		bindViews();

		fileCache = AppModels.getInstance().getFileCache();
		jsonMapper = AppModels.getInstance().getJsonMapper();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		messageManager = HandlerRegistry.getInstance().getChatMessageManager();

		// Without intent extras the activity shows an expiry toast and finishes, skipping all
		// remaining setup; bottomPan, the sensor manager and the wake lock then stay null, which
		// is why onDestroy checks the last two.
		if (getIntent().getExtras() == null) {
			ToastHelper.showResText(this, R.string.toast_operation_expired, Toast.LENGTH_SHORT);
			finish();
		} else {
			// Send starts disabled because the box is empty until text is typed or a draft is
			// restored.
			sendButton.setEnabled(false);
			emoticonButton.setEnabled(true);

			editBox.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Send is enabled only for non-blank text, so "   " keeps it disabled. When
					// the loaded config enables voice messages, send and voice buttons swap
					// visibility by that same test; otherwise the send button stays visible and
					// the voice button hidden.
					final boolean hasText = StringUtils.isNotBlank(s.toString());
					sendButton.setEnabled(hasText);
					onInputChanged(s);
					AppConfigProvider.getInstance(BaseChatActivity.this).getConfigAsync(new AppConfigProvider.ConfigCallback() {

						@Override
						public void onConfigLoaded(AppConfigModule config) {
							if (config.isVoiceChatMessageEnabled()) {
								if (hasText) {
									AppUtils.setVisibilityIfChanged(sendButton, View.VISIBLE);
									AppUtils.setVisibilityIfChanged(voiceButton, View.INVISIBLE);
								} else {
									AppUtils.setVisibilityIfChanged(sendButton, View.INVISIBLE);
									AppUtils.setVisibilityIfChanged(voiceButton, View.VISIBLE);
								}
							} else {
								AppUtils.setVisibilityIfChanged(sendButton, View.VISIBLE);
								AppUtils.setVisibilityIfChanged(voiceButton, View.INVISIBLE);
							}
						}
					});
				}
			});

			messageList.setOnScrollListener(this);
			// The bottom panel gets the list, the edit box, a keyboard status listener that
			// updates keyboardShown, a scroll-to-bottom callback and the shared voice player.
			bottomPan = new ChatBottomPan(BaseChatActivity.this, settingsStore, messageList, editBox,

			new OnStatusChangeListener() {

				@Override
				public void onStatusChanged(boolean open, int keyboardHeight) {
					keyboardShown = open;
				}
			},

			new Runnable() {

				@Override
				public void run() {
					scrollToBottom();
				}
			}, VoicePlayer.getInstance().getPlayer());

			// Audition callbacks show the option gallery while an audition is playing or paused
			// and hide it on stop; finishing an audition sends the recording as a voice message
			// through sendMessage.
			bottomPan.setAuditionListener(new VoiceAuditionListener() {

				@Override
				public void onStop() {
					AppUtils.setVisibilityIfChanged(getAuditionGallery(), View.INVISIBLE);
					if (VoicePlayer.getInstance().isPlaying()) {
						VoicePlayer.getInstance().getPlayer().stop();
					}
				}

				@Override
				public void onAuditionPlay(VoiceAudition audition, String uri, long duration) {
					AppUtils.setVisibilityIfChanged(getAuditionGallery(), View.VISIBLE);
					// The voice message's sender id comes from currentUser only and is null when
					// none is set, unlike text and image messages, which fall back to defaultUser.
					String senderId = currentUser == null ? null : currentUser.getId();
					ChatMessage msg = messageManager.createVoiceMessage(getChat().getChatId(), senderId, duration, uri, audition);
					sendMessage(msg);
				}

				@Override
				public void onPause() {
					AppUtils.setVisibilityIfChanged(getAuditionGallery(), View.VISIBLE);
				}
			});

			avatarOptions = AppUtils.buildAvatarOptions(getResources().getDimensionPixelOffset(R.dimen.chat_bottom_avatar_size));

			editBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The edit box's parent switches between the focused and normal text-field
					// backgrounds while its padding is kept.
					AppUtils.setBackgroundResourceKeepPadding((View) editBox.getParent(), hasFocus ? R.drawable.textfield_subfield_focused_holo_light
							: R.drawable.textfield_subfield_holo_light);
				}
			});

			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			// PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while the proximity sensor
			// reports something near; it is created here but only acquired in onSensorChanged.
			wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Power");

			voicePlayModeHint = new VoicePlayModeHint(this, settingsStore, playVoiceModeView);
			// The bottom panel's container is added to the root layout only after the voice hint
			// exists, since panel actions can reach voicePlayModeHint.
			rootContainer.addView(bottomPan.getContainer());

			setupHeadsetReceiver();

			// initChat runs before the draft restore and registerObservers, both of which read
			// getChat().
			initChat(savedInstanceState);

			// 从预存中恢复数据
			editBox.setText(appContainer.getDraftCache().getChatDraft(getChat().getChatId()));

			// Registered last, so observer callbacks can only arrive once the chat and views are
			// set up.
			registerObservers();
		}
	}

	private void setupHeadsetReceiver() {
		// Plugging a headset suppresses play-mode guidance, shows a headset hint if a voice is
		// playing and marks the audio route as in-call; unplugging undoes both flags and stops any
		// playback.
		headsetReceiver = new HeadsetPlugReceiver(new HeadsetPlugReceiver.HeadsetPlugCallback() {

			@Override
			public void onDisconnected() {
				voicePlayModeHint.setGuidanceSuppressed(false);
				if (VoicePlayer.getInstance().isPlaying()) {
					voicePlayModeHint.hideHint();
				}
				VoicePlayer.getInstance().stop();
				AudioRouteManager.getInstance().setInCall(false);
			}

			@Override
			public void onConnected() {
				voicePlayModeHint.setGuidanceSuppressed(true);
				if (VoicePlayer.getInstance().isPlaying()) {
					voicePlayModeHint.showHint(R.drawable.ic_voice_play_mode_headset, R.string.hint_play_voice_headset);
				}
				AudioRouteManager.getInstance().setInCall(true);
			}
		});

		headsetFilter = new IntentFilter();
		headsetFilter.addAction("android.intent.action.HEADSET_PLUG");
		registerReceiver(headsetReceiver, headsetFilter);
	}

	protected abstract void initChat(Bundle savedInstanceState);

	@Override
	protected void onResume() {
		super.onResume();
		messageManager.setCurrentChatId(getChat().getChatId());
		// SENSOR_DELAY_FASTEST gives the quickest proximity updates so the speaker/earpiece switch
		// follows the phone moving to the ear.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_FASTEST);
		// Any playback left from before is stopped, then the saved speaker preference is applied
		// to the audio route.
		VoicePlayer.getInstance().stop();

		AudioRouteManager.getInstance().setSpeakerRequested(voicePlayModeHint.isSpeakerMode());

		registerReceiver(headsetReceiver, headsetFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The unsent text is saved as the draft for this chat id, and onCreate of a later visit
		// reads it back.
		appContainer.getDraftCache().setChatDraft(getChat().getChatId(), editBox.getText().toString());
		// Clearing the current chat id is the counterpart of onResume setting it.
		messageManager.setCurrentChatId(null);
		VoicePlayer.getInstance().stop();
		AudioRouteManager.getInstance().release();
		sensorManager.unregisterListener(this);

		unregisterReceiver(headsetReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (showInfoMenu()) {
			getMenuInflater().inflate(R.menu.info_actions, menu);
			infoMenuItem = menu.findItem(R.id.action_info);
			infoMenuItem.setIcon(getInfoIcon());
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void exitActivity() {
		hideInput();
		VoicePlayer.getInstance().stop();
		super.exitActivity();
	}

	private void registerObservers() {
		messageManager.addObserver(chatObserver);
		appContainer.getMessageCache().addObserver(cacheObserver);
	}

	private void unregisterObservers() {
		messageManager.deleteObserver(chatObserver);
		appContainer.getMessageCache().removeObserver(cacheObserver);
	}

	/**
	 * The 200 ms delay lets the view settle before focus is requested; nothing happens if the edit
	 * box is disabled by then.
	 */
	protected void focusInput() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (editBox.isEnabled()) {
					editBox.requestFocus();
					// 请求弹出输入法
					inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}, 200);
	}

	public void clickOnMainBottomPan(View v) {
		bottomPan.onCallMemberClick(v, isGroupOwner());
	}

	protected abstract boolean isGroupOwner();

	/**
	 * Selecting the last row and switching to ALWAYS_SCROLL pins the list to the end while
	 * notifyDataSetChanged redraws; after 100 ms the mode returns to NORMAL, so later updates do
	 * not pull the user down while they read older messages.
	 */
	protected void scrollToBottom() {
		messageList.setSelection(getMessageAdapter().getCount() - 1);
		messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		getMessageAdapter().notifyDataSetChanged();

		// 恢复默认滚动模式
		messageList.postDelayed(new Runnable() {
			@Override
			public void run() {
				messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
			}
		}, 100);
	}

	/**
	 * Shows a single-button error dialog; dismissing it returns focus to the input and raises the
	 * keyboard through focusInput.
	 */
	protected void showErrorDialog(int titleResId, int promptResId) {
		ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
		builder.setTitle(titleResId);
		builder.setMessage(promptResId);
		builder.setNeutralButton(R.string.default_negative_button_text_only, null);
		Dialog dialog = builder.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				focusInput();
			}
		});
	}

	@Override
	protected void onImageSelected(String imagePath) {
		// The path is stored because the confirmation screen's result does not return it.
		pendingImagePath = imagePath;

		imagePicker.reset();

		ChatSelectImageActivity.launch(this, imagePath);
	}

	@Override
	protected void onUnhandledResult(int requestCode, Intent data) {
		// Code 12 sends the stored image with the returned autoRemove flag, code 14 only redraws
		// the list, and code 41 moves the audition gallery to the returned VoiceAudition's ordinal
		// when the gallery exists.
		if (requestCode == 12) {
			sendImage(pendingImagePath, data.getExtras().getBoolean("autoRemove"));
		} else if (requestCode == 14) {
			getMessageAdapter().notifyDataSetChanged();
		} else if (requestCode == 41 && getAuditionGallery() != null) {
			VoiceAudition selectedAudition = (VoiceAudition) data.getExtras().get("selectedAudition");
			getAuditionGallery().setSelection(selectedAudition.ordinal());
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open child panel; only when none is open does it stop playback and
		// finish.
		if (bottomPan.hasChildPan()) {
			bottomPan.clearPan();
		} else {
			VoicePlayer.getInstance().stop();
			finish();
		}
	}

	/**
	 * Returns null while the bottom panel has no voice record panel, and callers check for that.
	 */
	private VoiceAuditionOptionsGallery getAuditionGallery() {
		VoiceRecordPanel voiceRecordPanel = bottomPan.getVoiceWidget();
		return voiceRecordPanel == null ? null : voiceRecordPanel.getHolder().getOptionsGallery();
	}

	@Override
	public void finish() {
		// The chat session is saved on every finish path while a chat is set.
		if (getChat() != null) {
			messageManager.saveChatSession(getChat());
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Observers registered in onCreate are removed here, the last point at which the activity
		// could receive their callbacks.
		unregisterObservers();

		// Releases the proximity lock if still held and drops the reference so it is not released
		// twice.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}

		// The shared VoicePlayer is released, not just stopped.
		VoicePlayer.getInstance().release();

		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		// Readings are ignored unless they come from the proximity sensor, no headset call route
		// is active and a voice is actually playing.
		if (values == null || event.sensor.getType() != Sensor.TYPE_PROXIMITY || AudioRouteManager.getInstance().isInCall() || !VoicePlayer.getInstance().isPlaying()) {
			return;
		}

		// A reading equal to the sensor's maximum range is treated as far: the route returns to
		// the speaker choice, the wake lock is released, and the mode hint is shown, hiding after
		// 1000 ms in speaker mode.
		if (values[0] == event.sensor.getMaximumRange()) {
			AudioRouteManager.getInstance().updateSpeaker();
			if (wakeLock != null && wakeLock.isHeld()) {
				// Turning off reference counting makes this single release free the lock however
				// many times it was acquired.
				wakeLock.setReferenceCounted(false);
				wakeLock.release();
			}
			ThreadUtils.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					voicePlayModeHint.showModeHint();
					if (voicePlayModeHint.isSpeakerMode()) {
						voicePlayModeHint.hideAfter(1000);
					}
				}
			});
		} else {
			// When near, a pending speaker request is cleared; if one was set, playback resumes on
			// the main thread and playNext is called, and the screen-off lock is then acquired if
			// not already held.
			boolean switchSpeaker = AudioRouteManager.getInstance().isSpeakerRequested();
			AudioRouteManager.getInstance().setSpeakerRequested(false);
			if (switchSpeaker) {
				ThreadUtils.runOnMainThread(new Runnable() {

					@Override
					public void run() {
						VoicePlayer.getInstance().resume();
					}
				});
				VoicePlayer.getInstance().playNext();
			}
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void hideInput() {
		AppUtils.hideSoftInput(inputMethodManager, editBox.getWindowToken());
		editBox.clearFocus();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The bar hides once the last row is visible. Example: first visible 10, 5 visible, 15
		// total gives 10 + 5 == 15, so it hides.
		if (newMessagesBar.getVisibility() == View.VISIBLE && (firstVisibleItem + visibleItemCount) == totalItemCount) {
			newMessagesBar.setVisibility(View.GONE);
		}
	}

	protected void onMessagesLoaded(List<ChatMessage> messages) {
		// Read before the adapter data is replaced, since the new rows change the count this check
		// compares against.
		final boolean isAtBottom = isAtBottom();
		// The list is filled from the message cache for this chat; the messages argument is only
		// searched for the bar.
		getMessageAdapter().setMessages(appContainer.getMessageCache().getMessages(getChat().getChatId()));
		if (!isAtBottom) {
			// 检测新的未读消息
			ChatMessage newMsg = null;
			// Scans from the newest message back to the first user message and binds it to the
			// new-messages bar; if the list was at the bottom it simply scrolls to the end
			// instead.
			for (int i = messages.size() - 1; i >= 0; i--) {
				ChatMessage msg = messages.get(i);
				if (msg.isUserMessage()) {
					newMsg = msg;
					break;
				}
			}
			if (newMsg != null) {
				newMessagesBar.bindMessage(newMsg);
			}
		} else {
			scrollToBottom();
		}
	}

	protected void showAvatar(String userAvatarUrl) {
		// The avatar is loaded with options sized from chat_bottom_avatar_size, which onCreate
		// builds.
		ImageLoader.getInstance().displayImage(userAvatarUrl, avatarView, avatarOptions);
	}
}
