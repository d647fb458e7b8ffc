/*
 * Manages chat sessions and messages by sending chat HTTP commands and handling their responses,
 * which come back through callbacks registered in the constructor and routed by command string in
 * onResponse. Each handler parses the server JSON into ChatMessage objects through a parser
 * factory, merges them into the ChatMessageCenter message cache and the ChatService session store,
 * and then reports an ObserverResult event to the UI. Per-request context such as the chat id,
 * event code, pending message or push notification travels in the request's extendInfos map from
 * sender to handler. Paging depends on the min and max message ids that earlier loads record per
 * chat in ChatMessageCenter.
 */
package com.qualeto.android.controller.manager;

import android.app.ActivityManager;
import android.content.Intent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.ChatMessageCenter;
import com.qualeto.android.controller.activity.GroupChatActivity;
import com.qualeto.android.controller.activity.SingleChatActivity;
import com.qualeto.android.controller.observer.ChatObserver;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.AppFacade;
import com.qualeto.android.model.chat.domain.GroupChatMsgResp;
import com.qualeto.android.model.chat.domain.SendMessageResp;
import com.qualeto.android.model.chat.domain.SendSummonsResp;
import com.qualeto.android.model.chat.domain.SingleChatMsgResp;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgGroupChat;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgImg;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSecret;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgText;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgTransientImg;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgVoice;
import com.qualeto.android.model.chat.respparser.chatmsg.MobileChatMessageParserBase;
import com.qualeto.android.model.chat.respparser.chatmsg.MobileChatMessageParserFactory;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.model.domain.GroupChatMessageResult;
import com.qualeto.android.model.domain.HttpJsonResponse;
import com.qualeto.android.model.domain.HttpRequest;
import com.qualeto.android.model.domain.LoadChatResult;
import com.qualeto.android.model.domain.ObserverResult;
import com.qualeto.android.model.domain.PushNotification;
import com.qualeto.android.model.domain.PushType;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.model.domain.SendMessageResult;
import com.qualeto.android.model.domain.SingleChatMessageResult;
import com.qualeto.android.model.domain.VoiceAudition;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NotificationCountHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ChatService;
import com.qualeto.android.soundtouch.AmrConverter;
import com.qualeto.android.soundtouch.Settings;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.util.ImageUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.android.util.VoiceMessageManager;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatPreview;
import com.qualeto.mimi.model.domain.mobile.MobileChatTextMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;
import com.qualeto.mimi.model.domain.mobile.MobileFriendRegChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupMemberStatus;
import com.qualeto.mimi.model.domain.mobile.MobileKnockAggregatePreview;
import com.qualeto.mimi.model.domain.mobile.MobilePreview;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotification;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotificationPreview;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

/**
 * httpProcessor, context, jacksonMapper, notificationHelper and notifyUI are not declared in this
 * class and are used as inherited members of BaseManager.
 */
public class ChatManager extends BaseManager {
	private static final Logger logger = LoggerFactory
			.getLogger(ChatManager.class);
	/**
	 * Each command string is passed as both the cmd and the key of its HttpRequest, and onResponse
	 * compares request.getCmd() against these same constants to choose a handler.
	 */
	private static final String CMD_INPUTTING = "chat/inputting";
	private static final String CMD_LOAD_SINGLE_CHAT_MESSAGE = "chat/messages";
	private static final String CMD_LOAD_GROUP_CHAT_MESSAGE = "chat/messages/v2";
	private static final String CMD_LOAD_CHAT = "chat/preview";
	private static final String CMD_LOAD_CHATS = "chat/previews";
	private static final String CMD_SEND_SUMMONS = "chat/summons";
	private static final String CMD_SEND_MESSAGE = "chat/message";
	private static final String CMD_LIKE_MESSAGE = "chat/message/like";
	private static final String CMD_DISLIKE_MESSAGE = "chat/message/unlike";
	private static final String CMD_NEW_LIKE_COUNT = "chat/message/new_like_count";

	/**
	 * These keys name entries in the request's extendInfos rather than its params; handlers read
	 * them back from request.getExtendInfos() to recover the context of the call.
	 */
	private static final String EXTEND_INFO_KEY_CHAT_ID = "chatId";
	private static final String EXTEND_INFO_KEY_CHAT_MESSAGE = "chatMessage";
	private static final String EXTEND_INFO_KEY_EVENT = "event";
	private static final String EXTEND_INFO_KEY_PUSH_NOTIFICATION = "pushNotification";
	private static final String EXTEND_INFO_KEY_LOAD_CHAT_FROM_PUSH = "loadChatFromPush";
	private static final String EXTEND_INFO_KEY_PUSH_TYPE = "pushType";

	/**
	 * Obtained from the RoboGuice injector in the constructor; holds the persisted
	 * "group_chat_notification" set of muted group chat ids.
	 */
	private PreferencesHelper prefHelper;
	private NotificationCountHelper notificationCountHelper;
	/**
	 * Built once so Jackson keeps the generic element type MobilePreview when parsing the
	 * "previews" array in handleLoadChatsResponse.
	 */
	private final TypeReference<List<MobilePreview>> chatPreviewTypeRef;
	/**
	 * Chooses a parser per server message; parseMessages and parseChatMessage drop or return null
	 * for messages it has no parser for.
	 */
	private MobileChatMessageParserFactory chatMessageParserFactory;

	/**
	 * Every command is registered before any request is sent, so that responses for them reach
	 * onResponse on this instance.
	 */
	public ChatManager() {
		httpProcessor.registerCallback(CMD_LOAD_CHATS, this);
		httpProcessor.registerCallback(CMD_LOAD_CHAT, this);
		httpProcessor.registerCallback(CMD_INPUTTING, this);
		httpProcessor.registerCallback(CMD_SEND_SUMMONS, this);
		httpProcessor.registerCallback(CMD_SEND_MESSAGE, this);
		httpProcessor.registerCallback(CMD_LIKE_MESSAGE, this);
		httpProcessor.registerCallback(CMD_DISLIKE_MESSAGE, this);
		httpProcessor.registerCallback(CMD_NEW_LIKE_COUNT, this);
		httpProcessor.registerCallback(CMD_LOAD_GROUP_CHAT_MESSAGE, this);
		httpProcessor.registerCallback(CMD_LOAD_SINGLE_CHAT_MESSAGE, this);

		// Both helpers come from the injector bound to the application context, so they do not
		// depend on any activity's lifetime.
		prefHelper = RoboGuice.getInjector(MainApplication.getContext())
				.getInstance(PreferencesHelper.class);
		notificationCountHelper = RoboGuice
				.getInjector(MainApplication.getContext()).getInstance(
						NotificationCountHelper.class);
		chatPreviewTypeRef = new TypeReference<List<MobilePreview>>() {
		};
		chatMessageParserFactory = new MobileChatMessageParserFactory();
	}

	/**
	 * Resets both stores this manager writes to, the session store and the message cache, so state
	 * from one login does not leak into the next.
	 */
	@Override
	public void clear() {
		ChatService.getInstance().clear();
		ChatMessageCenter.getInstance().clear();
	}

	/**
	 * Carries no data; observers re-read sessions through getChatSessions after this event.
	 */
	public void notifyOnUpdateChatPreview() {
		notifyUI(new ObserverResult(ChatObserver.Event.UPDATE_PREVIEWS, null));
	}

	/**
	 * Responses for the inputting, like and unlike commands match no branch here and get no
	 * handling.
	 */
	@Override
	public void onResponse(final HttpRequest request,
			final HttpJsonResponse response) {
		String cmd = request.getCmd();
		if (CMD_LOAD_CHATS.equals(cmd)) {
			handleLoadChatsResponse(request, response);
		} else if (CMD_LOAD_CHAT.equals(cmd)) {
			handleLoadChatResponse(request, response);
		} else if (CMD_SEND_SUMMONS.equals(cmd)) {
			handleSendSummonsResponse(request, response);
		} else if (CMD_SEND_MESSAGE.equals(cmd)) {
			handleSendMessageResponse(request, response);
		} else if (CMD_LOAD_GROUP_CHAT_MESSAGE.equals(cmd)) {
			handleLoadGroupChatMessageResponse(request, response);
		} else if (CMD_LOAD_SINGLE_CHAT_MESSAGE.equals(cmd)) {
			handleLoadSingleChatMessageResponse(request, response);
		} else if (CMD_NEW_LIKE_COUNT.equals(cmd)) {
			handleNewLikeCountResponse(request, response);
		}
	}

	/**
	 * Each voice message's local file name is the hash of its voice URL, so the same URL always
	 * maps to the same file under the recording directory and a later download or rename lands on
	 * a predictable path.
	 */
	private void handleChatVoiceMessages(String chatId,
			List<ChatMessage> messages) {
		if (!Utils.isEmpty(messages)) {
			for (ChatMessage message : messages) {
				if (message.getType() == ChatMessage.Type.VOICE) {
					ChatMsgVoice msgVoice = (ChatMsgVoice) message
							.getChatMsgItem();
					// Set before downloadVoiceFile so the download task knows where to write the
					// file.
					msgVoice.setLocalPath(Utils.getHashCode(msgVoice
							.getVoiceUrl()));
					downloadVoiceFile(message);
				}
			}
		}
	}

	/**
	 * After a send, the server's copy of a voice message carries the real voice URL; the locally
	 * recorded file is renamed from the name stored by genVoiceMessage to the hash of that URL,
	 * matching the naming used by handleChatVoiceMessages so the file is found without downloading
	 * it again.
	 */
	private void convertChatVoiceMessage(ChatMessage newVoiceMessage,
			ChatMessage chatMessage) {
		ChatMsgVoice curVoiceItem = (ChatMsgVoice) chatMessage.getChatMsgItem();
		ChatMsgVoice newVoiceItem = (ChatMsgVoice) newVoiceMessage
				.getChatMsgItem();
		newVoiceItem.setLocalPath(Utils.getHashCode(newVoiceItem
				.getVoiceUrl()));
		FileHelper.rename(Settings.RECORDING_PATH
				+ curVoiceItem.getLocalPath(), Settings.RECORDING_PATH
				+ newVoiceItem.getLocalPath());
	}

	/**
	 * Downloads start only when the network sign equals "wifi" ignoring case; on any other network
	 * nothing is queued and the file stays absent until a later load on Wi-Fi.
	 */
	private void downloadVoiceFile(final ChatMessage chatMessage) {
		if ("wifi".equalsIgnoreCase(Utils.getNetworkSigns(context))) {
			VoiceMessageManager.getInstance().submitDownloadTask(chatMessage,
					false);
		}
	}

	/**
	 * The event code in extendInfos chooses how fetched messages merge into the cache; the
	 * unboxing cast requires the key, and reloadGroupChatMessage, loadHistoryGroupChatMessage and
	 * loadMoreGroupChatMessage each put it.
	 */
	private void handleLoadGroupChatMessageResponse(final HttpRequest request,
			final HttpJsonResponse response) {
		Map<String, Object> extendInfos = (Map<String, Object>) request
				.getExtendInfos();
		String chatId = (String) extendInfos.get(EXTEND_INFO_KEY_CHAT_ID);
		int event = (Integer) extendInfos.get(EXTEND_INFO_KEY_EVENT);
		// Created before the status check so that failure results still tell observers which chat
		// they belong to.
		GroupChatMessageResult groupChatMessageResult = new GroupChatMessageResult();
		groupChatMessageResult.setChatId(chatId);

		if (response.getStatusCode() == 0) {// 正常返回
			JsonNode data = response.getData();
			try {
				// Read from the "newLikeCount" field; an absent value becomes 0 when stored in the
				// result.
				Long newLikeCount = jacksonMapper.fromJson(data, Long.class,
						"newLikeCount");
				String json = data.toString();
				// The same data is parsed a second time, as a whole, into the typed response
				// object.
				GroupChatMsgResp resp = AppFacade.getJacksonMapper()
						.fromJson(json, GroupChatMsgResp.class);
				// prune chat messages older than the server's minimum valid time
				ChatMessageCenter.getInstance()
						.deleteChatMessagesByChatIdBeforeTime(chatId,
								resp.getMinValidTime().getTime());

				// Any message the parser factory cannot handle is dropped, so the list may be
				// shorter than resp.getMessages().
				List<ChatMessage> messages = parseMessages(
						resp.getMessages(), chatId);
				if (messages != null) {
					handleChatVoiceMessages(chatId, messages);
				}
				// On reload the session's last-update time becomes the newest message's time, kept
				// in memory only (syncToDb false), and the fetched page replaces what is cached
				// for the chat.
				if (event == ChatObserver.Event.RELOAD_GROUP_CHAT_MESSAGE) {
					if (chatId != null && !Utils.isEmpty(messages)) {
						updateChatSessionLastUpdateTimeByChatId(chatId, messages.get(messages.size() - 1).getTime(), false);
					}
					ChatMessageCenter.getInstance().addReloadMessages(chatId, messages);
				} else if (event == ChatObserver.Event.LOADHISTORY_GROUP_CHAT_MESSAGE) {
					ChatMessageCenter.getInstance().addHistoryMessages(chatId,
							messages, true);
				} else if (event == ChatObserver.Event.LOADMORE_GROUP_CHAT_MESSAGE) {
					if (chatId != null && !Utils.isEmpty(messages)) {
						updateChatSessionLastUpdateTimeByChatId(chatId, messages.get(messages.size() - 1).getTime(), false);
						if (ChatMessageCenter.getInstance().getMinIdByChatId(
								chatId) == null) {
							ChatMessageCenter.getInstance().setMinIdByChatId(
									chatId, getMinIdByMessages(messages));
						}
						ChatMessageCenter.getInstance().setMaxIdByChatId(
								chatId, getMaxIdByMessages(messages));
					}
					// The third argument is true while the server reports more data (isAllData
					// false).
					ChatMessageCenter.getInstance().addChatMessages(chatId,
							messages, !resp.isAllData());
				}

				// Chat, owner, quota and login user are filled for every event, not only reload.
				groupChatMessageResult.setGroupChat(resp.getChat());
				groupChatMessageResult.setLoginUser(resp.getLoginUser());
				groupChatMessageResult.setGroupOwner(resp.getGroupOwner());
				groupChatMessageResult.setMorphQuota(resp
						.getTransfigurationQuota());
				groupChatMessageResult.setAllData(resp.isAllData());
				groupChatMessageResult.setChatMessages(messages);
				groupChatMessageResult.setNewLikeCount((newLikeCount ==
						null) ? 0L : newLikeCount.longValue());

				notifyUI(new ObserverResult(event, new Result(response
						.getStatusCode(), response.getErrMsg(),
						groupChatMessageResult)));
			} catch (JacksonMapper.JacksonException e) {
				logger.error(Utils.getStackTraceString(e));
				notifyUI(new ObserverResult(event, new Result(
						-1004, null,
						groupChatMessageResult)));
			}
		} else {
			// A non-zero server status is passed through with its message; no cache change happens
			// in this case.
			notifyUI(new ObserverResult(event, new Result(response
					.getStatusCode(), response.getErrMsg(),
					groupChatMessageResult)));
		}

	}

	/**
	 * A null chat is passed on as an empty chat id rather than null.
	 */
	private List<ChatMessage> parseMessages(
			List<MobileChatMessage> mobileChatMessageList, MobileChat chat) {
		return parseMessages(mobileChatMessageList, (chat == null) ? "" : chat
				.getChatId());
	}

	/**
	 * The result is never null: a null input gives an empty list, and messages without a parser
	 * are skipped.
	 */
	private List<ChatMessage> parseMessages(
			List<MobileChatMessage> mobileChatMessageList, String chatId) {

		List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();

		if (mobileChatMessageList != null) {
			for (MobileChatMessage mobileChatMessage : mobileChatMessageList) {
				MobileChatMessageParserBase parser = chatMessageParserFactory
						.getParser(mobileChatMessage);
				if (parser != null) {
					chatMessages.add(parser.parse(mobileChatMessage, chatId));
				}
			}
		}

		return chatMessages;
	}

	private ChatMessage parseChatMessage(
			MobileChatMessage mobileChatMessage, MobileChat chat) {

		return parseChatMessage(mobileChatMessage, (chat == null) ? ""
				: chat.getChatId());
	}

	/**
	 * Returns null when the factory has no parser for this message type; callers must check before
	 * use.
	 */
	private ChatMessage parseChatMessage(
			MobileChatMessage mobileChatMessage, String chatId) {
		MobileChatMessageParserBase parser = chatMessageParserFactory
				.getParser(mobileChatMessage);

		if (parser != null) {
			return parser.parse(mobileChatMessage, chatId);
		} else {
			return null;
		}
	}

	/**
	 * Unlike the group handler, the chat id is not taken from extendInfos but from the chat object
	 * in the response, so a response without a chat leaves chatId null.
	 */
	private void handleLoadSingleChatMessageResponse(final HttpRequest request,
			final HttpJsonResponse response) {
		Map<String, Object> extendInfos = (Map<String, Object>) request
				.getExtendInfos();
		int event = (Integer) extendInfos.get(EXTEND_INFO_KEY_EVENT);

		if (response.getStatusCode() == 0) {// 正常返回
			JsonNode data = response.getData();
			String json = data.toString();
			try {
				SingleChatMsgResp resp = AppFacade.getJacksonMapper()
						.fromJson(json, SingleChatMsgResp.class);

				// Starts empty so the result and cache calls get a list even when the server sends
				// no messages.
				List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();

				if (!Utils.isEmpty(resp.getMessages())) {
					chatMessageList = parseMessages(resp.getMessages(), resp.getChat());
				}

				String chatId = null;
				MobileSingleChat singleChat = null;
				// The cast assumes this command always returns a single chat; any other type
				// throws, and the broad catch below turns that into a -1004 result.
				if (resp.getChat() != null) {
					chatId = resp.getChat().getChatId();
					singleChat = (MobileSingleChat) resp.getChat();
					// The current time is passed as the base from which the chat's remaining time
					// is counted.
					updateChatSessionBySingleChat(singleChat,
							System.currentTimeMillis());
				}

				handleChatVoiceMessages(chatId, chatMessageList);
				// The session's last-update time follows the newest fetched message, kept in
				// memory only.
				if (chatId != null && !Utils.isEmpty(chatMessageList)) {
					updateChatSessionLastUpdateTimeByChatId(chatId, chatMessageList.get(chatMessageList.size() - 1).getTime(), false);
				}

				// Reload replaces the cached list for the chat; load-more appends with the
				// more-data flag false.
				if (event == ChatObserver.Event.RELOAD_SINGLE_CHAT_MESSAGE) {
					ChatMessageCenter.getInstance().addReloadMessages(chatId, chatMessageList);
				} else if (event == ChatObserver.Event.LOADMORE_SINGLE_CHAT_MESSAGE) {
					ChatMessageCenter.getInstance().addChatMessages(chatId, chatMessageList, false);
				}
				
				
				SingleChatMessageResult singleChatMessageResult = new SingleChatMessageResult();
				singleChatMessageResult.setSupportChat(resp.isSupportChat());
				singleChatMessageResult.setLoginUser(resp.getLoginUser());
				singleChatMessageResult.setMessages(chatMessageList);
				singleChatMessageResult.setSingleChat(singleChat);
				singleChatMessageResult.setSystemAlert(resp.getSystemAlert());
				singleChatMessageResult.setKnockNotice(resp.getKnockNotice());

				notifyUI(new ObserverResult(event, new Result(0, null,
						singleChatMessageResult)));
			} catch (Exception e) {
				logger.error(Utils.getStackTraceString(e));
				notifyUI(new ObserverResult(event, new Result(-1004, null, null)));
			}
		} else {
			notifyUI(new ObserverResult(event, new Result(response
					.getStatusCode(), response.getErrMsg(), null)));
		}
	}

	/**
	 * The ChatMessage in extendInfos is the same object sendMessage put into the cache, so status
	 * changes here show up in the cached list.
	 */
	private void handleSendMessageResponse(final HttpRequest request,
			final HttpJsonResponse response) {
		Map<String, Object> extendInfos = (Map<String, Object>) request
				.getExtendInfos();
		ChatMessage chatMessage = (ChatMessage) extendInfos
				.get(EXTEND_INFO_KEY_CHAT_MESSAGE);

		Result result = new Result(response.getStatusCode(),
				response.getErrMsg());

		int statusCode = response.getStatusCode();
		// Set from the status code first; a server message in the response later overrides it to
		// normal, and a parse failure overrides it to failed.
		chatMessage
				.setStatus(statusCode == 0 ? ChatMessage.STATUS_NORMAL
						: ChatMessage.STATUS_FAILED);

		// The compressed temporary picture made by sendMessage is deleted whether the send
		// succeeded or not.
		if (request.getParams().containsKey("picture")) {
			FileUtils.deleteQuietly((File) request.getParams()
					.get("picture"));
		}

		try {
			// The body is parsed even for a non-zero status; if there is no data the toString call
			// throws and the catch marks the message failed.
			JsonNode data = response.getData();
			SendMessageResp resp = jacksonMapper.fromJson(data.toString(),
					SendMessageResp.class);

			MobileChatUserMessage message = resp.getMessage();
			List<MobileChatUserMessage> messages = resp.getMessages();

			// For a single returned message, the voice file is renamed before update so the
			// renamed path matches the server URL, then server fields are merged into the cached
			// local instance.
			if (message != null) {
				ChatMessage messageFromServer = parseChatMessage(message,
						chatMessage.getChatId());
				if (messageFromServer.isVoice()) {
					convertChatVoiceMessage(messageFromServer, chatMessage);
				}
				chatMessage.update(messageFromServer);
				chatMessage
						.setStatus(ChatMessage.STATUS_NORMAL);
				ChatMessageCenter.getInstance().updateChatMessage(chatMessage);
			} else if (messages != null) {
				List<MobileChatMessage> userMessages = new ArrayList<MobileChatMessage>();
				userMessages.addAll(messages);
				List<ChatMessage> chatMessageList = parseMessages(
						userMessages,
						chatMessage.getChatId());

				if (chatMessageList != null) {
					for (ChatMessage newMessage : chatMessageList) {
						chatMessage.update(newMessage);
						newMessage
								.setStatus(ChatMessage.STATUS_NORMAL);
						ChatMessageCenter.getInstance().updateChatMessage(
								chatMessage);
					}
				}
			}
			// Only a single text reply feeds the recent-emoticon list, using the content as the
			// server returned it.
			if (message instanceof MobileChatTextMessage) {
				EmoticonHelper.addRecentEmoticons(((MobileChatTextMessage) message)
						.getContent());
			}
			// Moves the sent message to the last position of its chat's list once its send has
			// completed.
			ChatMessageCenter.getInstance().moveToLastPos(
					chatMessage.getChatId(), chatMessage);

			result.setData(new SendMessageResult(chatMessage.getChatId(),
					message, messages));
		} catch (Exception e) {
			chatMessage.setStatus(ChatMessage.STATUS_FAILED);
			result.setData(new SendMessageResult(chatMessage.getChatId(), null,
					null));
		}

		// Observers are told first; the failure notification below is shown afterwards and only
		// for a non-zero status.
		notifyUI(new ObserverResult(ChatObserver.Event.SEND_MESSAGE, result));

		String chatId = chatMessage.getChatId();
		if (chatId != null && statusCode != 0) { // 发送失败
			// No notification is built when the chat has no session.
			ChatSession chatSession = getChatSessionByChatId(chatId);
			if (chatSession != null) {
				MobileChat chat = chatSession.getChat();
				Intent notifyIntent = null;
				if (chat instanceof MobileSingleChat) {
					notifyIntent = SingleChatActivity.createIntent(context,
							(MobileSingleChat) chat, true, false, true);
				} else if (chat instanceof MobileGroupChat) {
					notifyIntent = GroupChatActivity.createIntent(context,
							(MobileGroupChat) chat);
				}

				// A unique action per call keeps this Intent from matching an earlier one, since
				// Intent equality for PendingIntent ignores extras.
				notifyIntent.setAction(String.valueOf(System
						.currentTimeMillis()));
				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Current time truncated to int, so each failure gets its own notification id.
				int notificationId = (int) System.currentTimeMillis();
				notifyIntent.putExtra("notificationId", notificationId);

				// When the app is not running the user is always notified, with no check of the
				// active chat.
				if (!Utils.isAppRunning(context)) {
					notificationHelper
							.notifyCommon(
									context,
									notifyIntent,
									context.getString(R.string.message_send_failed_notification_message),
									409);
					return;
				}

				// When running, the notification is skipped only if the top activity is a chat
				// screen showing this very chat; a null task info means no notification at all.
				ActivityManager.RunningTaskInfo taskInfo = Utils
						.getRunningTaskInfo(context);
				if (taskInfo != null) {
					String topActivityName = taskInfo.topActivity
							.getClassName();
					if (SingleChatActivity.class.getName().equals(
							topActivityName)
							|| GroupChatActivity.class.getName().equals(
									topActivityName)) {
						if (StringUtils
								.equals(chatId, getActiveChatId())) // 处于当前发送消息聊天界面
							return;
					}
					notificationHelper
							.notifyCommon(
									context,
									notifyIntent,
									context.getString(R.string.message_send_failed_notification_message),
									409);
				}
			}
		}
	}

	/**
	 * On success the new summons message is appended to the cached list and moved last; a parse
	 * error leaves the result data null, and observers get SEND_SUMMONS in every case.
	 */
	private void handleSendSummonsResponse(final HttpRequest request,
			final HttpJsonResponse response) {
		String chatId = (String) ((Map<String, Object>) request
				.getExtendInfos()).get(EXTEND_INFO_KEY_CHAT_ID);

		Result result = new Result(response.getStatusCode(),
				response.getErrMsg());

		if (response.getStatusCode() == 0) {
			try {
				JsonNode data = response.getData();
				SendSummonsResp resp = jacksonMapper.fromJson(data.toString(),
						SendSummonsResp.class);
				ChatMessage newMessage = parseChatMessage(resp.getMessage(),
						chatId);

				List<ChatMessage> chatMessages = ChatMessageCenter
						.getInstance().getChatMessagesByChatId(chatId);
				// Adds to the list returned by the cache for this chat, which assumes the lookup
				// returns a list for the chat id.
				chatMessages.add(newMessage);
				ChatMessageCenter.getInstance().moveToLastPos(
						newMessage.getChatId(), newMessage);
				result.setData(newMessage);
			} catch (JacksonMapper.JacksonException e) {
				logger.error("parse data err");
			}
		}

		notifyUI(new ObserverResult(ChatObserver.Event.SEND_SUMMONS, result));
	}

	/**
	 * Handles a single chat preview fetched after a push: it updates the session, stores the
	 * preview's messages, then either mutes or notifies, and finally refreshes the previews list.
	 */
	private void handleLoadChatResponse(final HttpRequest request,
			final HttpJsonResponse response) {
		Map<String, Object> extendInfos = (Map<String, Object>) request
				.getExtendInfos();
		PushNotification pushNotification = (PushNotification) extendInfos
				.get(EXTEND_INFO_KEY_PUSH_NOTIFICATION);
		String chatId = (String) extendInfos.get(EXTEND_INFO_KEY_CHAT_ID);
		PushType pushType = (PushType) extendInfos
				.get(EXTEND_INFO_KEY_PUSH_TYPE);

		boolean isSuc = response.getStatusCode() == 0;
		if (isSuc) {
			try {
				JsonNode data = response.getData();
				MobileChatPreview newChatPreview = jacksonMapper
						.fromJson(data, MobileChatPreview.class, "preview");

				updateChatSessionByMobileChatPreview(chatId, newChatPreview,
						pushType);
				saveChatMessageByChatPreview(newChatPreview);

				// A group with notifyNewMessage false is added to the persisted muted set instead
				// of raising a foreground notification; adding an id already present leaves the
				// set unchanged.
				if (!shouldShowUnreadCount(newChatPreview.getChat())) {
					Set<String> blockGroupChatIds = prefHelper.getPrivate(
							new TypeReference<Set<String>>() {
							}, "group_chat_notification", null);
					if (blockGroupChatIds == null) {
						blockGroupChatIds = new HashSet<String>();
					}
					blockGroupChatIds.add(newChatPreview.getChat().getChatId());
					prefHelper.savePrivate(blockGroupChatIds,
							"group_chat_notification");
				} else {
					notificationHelper.notifyChatOnForeground(context, chatId);
				}
				notifyOnUpdateChatPreview();
			} catch (JacksonMapper.JacksonException e) {
				logger.error("parse data err");
			}
		}

		// The push's own notification is counted and shown even when the preview request failed.
		if (pushNotification != null) {
			notificationCountHelper.checkAndUpdateNotification(pushNotification
					.getPushType().name(), pushNotification.getChatId(),
					pushNotification.getNotificationId());
			notificationHelper.notifyChatOnBackground(context,
					pushNotification.getNotifyIntent(),
					pushNotification.getMessage(),
					pushNotification.getNotificationId(),
					pushNotification.getChatId());
		}

	}

	/**
	 * The unboxing cast needs the from-push flag, which internalLoadChatPreviews always puts in
	 * extendInfos.
	 */
	@SuppressWarnings("unchecked")
	private void handleLoadChatsResponse(final HttpRequest request,
			final HttpJsonResponse response) {
		Map<String, Object> extendInfos = (Map<String, Object>) request
				.getExtendInfos();
		boolean fromPush = (Boolean) extendInfos
				.get(EXTEND_INFO_KEY_LOAD_CHAT_FROM_PUSH);

		boolean isSuc = response.getStatusCode() == 0;
		List<MobilePreview> chatPreviews = null;
		if (isSuc) {
			try {
				JsonNode data = response.getData();
				chatPreviews = jacksonMapper.fromJson(
						data, chatPreviewTypeRef, "previews");
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		}

		// Loaded once so updateChatSessionsByPreviews can add muted group ids to it while walking
		// the previews.
		Set<String> blockGroupChatIds = prefHelper.getPrivate(
				new TypeReference<Set<String>>() {
				}, "group_chat_notification", null);
		if (blockGroupChatIds == null) {
			blockGroupChatIds = new HashSet<String>();
		}

		// In the push path no LOAD_CHAT_PREVIEWS event is sent; the foreground notification fires
		// only when some unread count changed and there is no push notification of its own to
		// show.
		if (fromPush) {
			PushNotification pushNotification = (PushNotification) extendInfos
					.get(EXTEND_INFO_KEY_PUSH_NOTIFICATION);
			String chatId = (String) extendInfos
					.get(EXTEND_INFO_KEY_CHAT_ID);

			if (chatPreviews != null) {
				if (updateChatSessionsByPreviews(chatPreviews,
						blockGroupChatIds)) {
					if (pushNotification == null) {
						notificationHelper.notifyChatOnForeground(context,
								chatId);
					}
				}
				// The muted set is saved only after previews were applied, so it includes ids
				// added during that pass.
				prefHelper.savePrivate(blockGroupChatIds,
						"group_chat_notification");
			}
			if (pushNotification != null) {
				notificationCountHelper
						.checkAndUpdateNotification(pushNotification
								.getPushType().name(), pushNotification
								.getChatId(),
								pushNotification.getNotificationId());
				notificationHelper.notifyChatOnBackground(context,
						pushNotification.getNotifyIntent(),
						pushNotification.getMessage(),
						pushNotification.getNotificationId(),
						pushNotification.getChatId());
			}
		} else {
			// Outside the push path, sessions are replaced only on a successful, parsed reply, but
			// observers are always notified, with null previews on failure.
			if (isSuc && (chatPreviews != null)) {
				updateChatSessionsByPreviews(chatPreviews, blockGroupChatIds);
			}

			// A -1004 status shows the localized load-failed text instead of the server message.
			String s = response.getStatusCode() == -1004 ? context
					.getString(R.string.toast_load_chats_failed) : response
					.getErrMsg();
			notifyUI(new ObserverResult(ChatObserver.Event.LOAD_CHAT_PREVIEWS, new Result(response
					.getStatusCode(), s, new LoadChatResult(chatPreviews))));
		}
	}

	/**
	 * Applies one chat preview to the stored sessions and, for a nearby-knock push, to the knock
	 * aggregate session as well, then re-sorts all sessions.
	 */
	private void updateChatSessionByMobileChatPreview(String chatId,
			MobileChatPreview newChatPreview, PushType pushType) {
		long lastUpdateTime;
		// A non-positive order time falls back to the current time.
		if (newChatPreview.getOrderTime().getTime() > 0) {
			lastUpdateTime = newChatPreview.getOrderTime().getTime();
		} else {
			lastUpdateTime = System.currentTimeMillis();
		}

		ChatSession chatSession = getChatSessionByChatId(chatId);
		boolean isNearbyKnock = pushType != null
				&& pushType == PushType.NEARBY_KNOCK;
		// The unread change added to the aggregate: for an existing session it is new minus
		// stored, so stored 3 and preview 5 gives 2 and an aggregate at 4 becomes 6; for a new
		// session it is the full preview count.
		long deltaUnreadMsgCount = newChatPreview.getUnreadMsgCount();
		if (chatSession != null) {
			deltaUnreadMsgCount = newChatPreview.getUnreadMsgCount()
					- chatSession.getUnreadCount();
			chatSession.setLastUpdateTime(lastUpdateTime);
			chatSession.setUnreadCount(newChatPreview.getUnreadMsgCount());
			if (newChatPreview.getChat() instanceof MobileSingleChat) {
				updateChatSessionBySingleChat(
						(MobileSingleChat) newChatPreview.getChat(),
						lastUpdateTime);
			} else {
				// Any chat that is not a single chat is cast to a group chat here.
				updateChatSessionByGroupChat((MobileGroupChat) newChatPreview
						.getChat());
			}
		} else {
			// A chat first seen through a nearby-knock push gets the NEARBY_KNOCK_CHAT type, any
			// other the plain CHAT type.
			chatSession = new ChatSession(isNearbyKnock ? ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT : ChatSession.ChatSessionType.CHAT,
					newChatPreview.getChat(),
					newChatPreview.getUnreadMsgCount(), lastUpdateTime);
		}

		updateChatSession(chatSession);

		if (isNearbyKnock) {
			ChatSession knockChatSession = ChatService.getInstance()
					.getKnockChatSession();
			if (knockChatSession == null) {
				// A missing aggregate session starts from this preview's unread count and time.
				knockChatSession = new ChatSession(ChatSession.ChatSessionType.KNOCK_AGGREGATE,
						newChatPreview.getUnreadMsgCount(), lastUpdateTime);
			} else {
				knockChatSession.setUnreadCount(knockChatSession
						.getUnreadCount() + deltaUnreadMsgCount);
				knockChatSession.setLastUpdateTime(lastUpdateTime);
			}
			updateChatSession(knockChatSession);
		}
		sortAllChatSessions();
	}

	/**
	 * Stores the messages carried by a preview into the cache; a preview with messages must have a
	 * non-null chat, since its id is read directly.
	 */
	private void saveChatMessageByChatPreview(MobileChatPreview chatPreview) {
		MobileChat chat = chatPreview.getChat();
		if (!Utils.isEmpty(chatPreview.getLatestMessages())) {
			List<ChatMessage> chatMessages = parseMessages(chatPreview.getLatestMessages(), chat);

			handleChatVoiceMessages(chat.getChatId(), chatMessages);
			// With all data the batch is contiguous with the cache, so the max id advances and
			// messages are appended; otherwise they replace the cached list, since a gap may lie
			// between them.
			if (chatPreview.isAllData()) {
				ChatMessageCenter.getInstance().setMaxIdByChatId(
						chat.getChatId(),
						getMaxIdByMessages(chatMessages));
				ChatMessageCenter.getInstance().addChatMessages(chat.getChatId(),
						chatMessages);
			} else {
				ChatMessageCenter.getInstance().addReloadMessages(chat.getChatId(),
						chatMessages);
			}
		} else if (chatPreview.getLastMessage() != null) {
			// With only a last message, no known max id means the single message replaces the
			// cache; with one, the max id moves to this message's id and it is appended.
			MobileChatMessage lastMessage = chatPreview.getLastMessage();
			ChatMessage message = parseChatMessage(lastMessage, chat);
			// A last message of a type with no parser is ignored.
			if (message == null) {
				return;
			}
			List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
			chatMessages.add(message);

			handleChatVoiceMessages(chat.getChatId(), chatMessages);
			if (ChatMessageCenter.getInstance().getMaxIdByChatId(chat.getChatId()) == null) {
				ChatMessageCenter.getInstance().addReloadMessages(chat.getChatId(), chatMessages);
			} else {
				ChatMessageCenter.getInstance().setMaxIdByChatId(chat.getChatId(), lastMessage.getId());
				ChatMessageCenter.getInstance().addChatMessages(chat.getChatId(), chatMessages);
			}
		}
	}

	public void notifyOnReceivedMsg(String chatId) {
		notifyUI(new ObserverResult(ChatObserver.Event.RECV_MESSAGE, new Result(0, null,
				chatId)));
	}

	public void notifyOnReadReceivedMsg(String chatId) {
		notifyUI(new ObserverResult(ChatObserver.Event.RECV_READ_STATE, new Result(0,
				null, chatId)));
	}

	/**
	 * The result data is an Object array of chat id and count, in that order.
	 */
	public void notifyOnReceivedSummons(String chatId, int count) {
		notifyUI(new ObserverResult(ChatObserver.Event.RECV_SUMMONS, new Result(0,
				null, new Object[] { chatId, count })));
	}

	/**
	 * Updates the like count of the first cached message whose id matches, notifies with an array
	 * of chat id, message id and count, then asks the server for the chat's new-like count.
	 */
	public void notifyOnReceivedMessageLiked(String chatId, String messageId,
			long likeCount) {
		List<ChatMessage> chatMessages = ChatMessageCenter.getInstance()
				.getChatMessagesByChatId(chatId);
		for (ChatMessage chatMessage : chatMessages) {
			if (chatMessage.getMsgId() != null
					&& chatMessage.getMsgId().equals(messageId)) {
				chatMessage.setLikedCount(likeCount);
				ChatMessageCenter.getInstance().updateChatMessage(chatMessage);
				break;
			}
		}
		notifyUI(new ObserverResult(ChatObserver.Event.RECV_MESSAGE_LIKED,
				new Result(0, null,
				new Object[] { chatId, messageId, likeCount })));
		receiveMessageLikeCount(chatId);
	}

	/**
	 * The chat id is kept in extendInfos as well so handleSendSummonsResponse can find the cached
	 * list to append to.
	 */
	public void sendSummons(String chatId, String content, String localId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chatId", chatId);
		params.put("content", content);
		params.put("localId", localId);
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_CHAT_ID, chatId);
		httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.POST,
				CMD_SEND_SUMMONS, CMD_SEND_SUMMONS, params, extendInfos));
	}

	/**
	 * Rebuilds the whole session list from a full previews reply and returns whether any unmuted
	 * unread count differs from what was stored.
	 */
	private boolean updateChatSessionsByPreviews(
			List<MobilePreview> newChatPreviews, Set<String> blockGroupChatIds) {
		List<ChatSession> chatSessions = new ArrayList<ChatSession>();
		List<ChatSession> nearbyChatSessions = new ArrayList<ChatSession>();
		boolean found = false;
		// Previews without a positive order time get the previous time minus 1 ms so their list
		// order survives sorting; times t, 0, 0 become t, t-1, t-2.
		long lastUpdateTime = System.currentTimeMillis();
		for (MobilePreview newPreview : newChatPreviews) {
			// Each preview's order time must be non-null.
			if (newPreview.getOrderTime().getTime() > 0) {
				lastUpdateTime = newPreview.getOrderTime().getTime();
			} else {
				--lastUpdateTime;
			}
			if (newPreview instanceof MobileSysNotificationPreview) {
				ChatSession sysNotificationChatSession = ChatService
						.getInstance().getSysNotificationChatSession();
				// A missing system-notification session or a changed unread count marks a change.
				if (sysNotificationChatSession == null
						|| sysNotificationChatSession.getUnreadCount() != newPreview
								.getUnreadMsgCount()) {
					found = true;
				}
				chatSessions
						.add(new ChatSession(
								((MobileSysNotificationPreview) newPreview)
										.getLastSysNotification(), newPreview
										.getUnreadMsgCount(), lastUpdateTime));
			} else if (newPreview instanceof MobileChatPreview) {
				ChatSession chatSession = getChatSessionByChatId(((MobileChatPreview) newPreview)
						.getChat().getChatId());

				MobileChat chat = ((MobileChatPreview) newPreview).getChat();
				// Muted groups are collected into the block set and never mark a change, whatever
				// their unread count.
				if (!shouldShowUnreadCount(chat)) {
					blockGroupChatIds.add(chat.getChatId());
				} else {
					if (chatSession == null
							|| chatSession.getUnreadCount() != newPreview
									.getUnreadMsgCount()) {
						found = true;
					}
				}

				ChatSession newChatSession = new ChatSession(ChatSession.ChatSessionType.CHAT, chat,
						newPreview.getUnreadMsgCount(), lastUpdateTime);

				// The read marker carries over from the old session, since the preview does not
				// supply one.
				newChatSession
						.setMaxReadMsgId(chatSession != null ? chatSession
								.getMaxReadMsgId() : null);
				chatSessions.add(newChatSession);
				saveChatMessageByChatPreview((MobileChatPreview) newPreview);
			} else if (newPreview instanceof MobileKnockAggregatePreview) {
				ChatSession knockChatSession = ChatService.getInstance()
						.getKnockChatSession();
				if (knockChatSession == null
						|| knockChatSession.getUnreadCount() != newPreview
								.getUnreadMsgCount()) {
					found = true;
				}
				// The aggregate session goes into the main list, while its nested knock chats go
				// into the nearby list with their own time counter.
				chatSessions.add(new ChatSession(ChatSession.ChatSessionType.KNOCK_AGGREGATE, newPreview
						.getUnreadMsgCount(), lastUpdateTime));
				List<MobileChatPreview> knockPreviews = ((MobileKnockAggregatePreview) newPreview)
						.getKnockPreviews();
				if (knockPreviews != null) {
					long nearbyChatLastUpdateTime = System.currentTimeMillis();
					for (MobileChatPreview chatPreview : knockPreviews) {
						if (chatPreview.getOrderTime().getTime() > 0) {
							nearbyChatLastUpdateTime = chatPreview
									.getOrderTime().getTime();
						} else {
							--nearbyChatLastUpdateTime;
						}
						ChatSession chatSession = getChatSessionByChatId(chatPreview
								.getChat().getChatId());
						if (chatSession == null
								|| chatSession.getUnreadCount() != chatPreview
										.getUnreadMsgCount()) {
							found = true;
						}

						ChatSession newChatSession = new ChatSession(ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT,
								chatPreview.getChat(),
								chatPreview.getUnreadMsgCount(),
								nearbyChatLastUpdateTime);
						newChatSession
								.setMaxReadMsgId(chatSession != null ? chatSession
										.getMaxReadMsgId() : null);
						nearbyChatSessions.add(newChatSession);
						saveChatMessageByChatPreview(chatPreview);
					}
				}
			}
		}
		// Old sessions are deleted only after the loop, because the loop looks them up to compare
		// unread counts and copy read markers.
		ChatService.getInstance().deleteAllChatSessions();
		ChatService.getInstance().saveChatSessions(chatSessions);
		ChatService.getInstance().saveNearbyChatSessions(nearbyChatSessions);

		notifyOnUpdateChatPreview();
		// The stored unread badge count is refreshed from the rebuilt sessions.
		Utils.updateUnreadChatMessageCount(prefHelper, getUnreadChatCount());

		return found;
	}

	public void setActiveChatId(String activeChatId) {
		ChatService.getInstance().setActiveChatId(activeChatId);
	}

	public String getActiveChatId() {
		return ChatService.getInstance().getActiveChatId();
	}

	public void removeKnockChatSession() {
		ChatService.getInstance().removeKnockChatSession();
	}

	public void setKnockChatSessionAllRead() {
		ChatService.getInstance().setKnockChatSessionAllRead();
	}

	public List<ChatSession> getNearbyChatSessions() {
		return ChatService.getInstance().getNearbyChatSessions();
	}

	public void removeNearbyChatSessionByChatId(String chatId) {
		ChatService.getInstance().removeNearbyChatSessionByChatId(chatId);
	}

	public void updateSysNotificationChatSession(MobileSysNotification lastSysNotification) {
		ChatService.getInstance().updateSysNotificationChatSession(
				lastSysNotification);
	}

	public void removeSysNotificationChatSession() {
		ChatService.getInstance().removeSysNotificationChatSession();
	}

	public void setSysNotificationChatSessionAllRead() {
		ChatService.getInstance().setSysNotificationChatSessionAllRead();
	}

	public List<ChatSession> getChatSessions() {
		return ChatService.getInstance().getChatSessions();
	}

	/**
	 * The time passed in is the base from which the chat's remaining time is counted.
	 */
	private void updateChatSessionBySingleChat(MobileSingleChat singleChat,
			long lastCalRemainTimeInMs) {
		ChatService.getInstance().updateChatSessionBySingleChat(singleChat,
				lastCalRemainTimeInMs);
	}

	public void updateChatSessionBySingleChat(MobileSingleChat singleChat) {
		ChatService.getInstance().updateChatSessionBySingleChat(singleChat);
	}

	/**
	 * A remaining time at or below zero also deletes the chat's cached messages; a null value
	 * updates the session only.
	 */
	public void updateSingleChatRemainTime(MobileSingleChat singleChat,
			Long remainTimeInMs) {
		singleChat.setRemainTimeInMs(remainTimeInMs);
		ChatService.getInstance().updateChatSessionBySingleChat(singleChat);
		if (remainTimeInMs != null && remainTimeInMs <= 0) {
			ChatMessageCenter.getInstance().deleteChatMessagesByChatId(
					singleChat.getChatId());
		}
	}

	/**
	 * A newly added group starts with zero unread and the current time as its last update.
	 */
	public void addChatSessionByGroupChat(MobileGroupChat groupChat) {
		updateChatSession(new ChatSession(ChatSession.ChatSessionType.CHAT, groupChat, 0, System
				.currentTimeMillis()));
	}

	public void updateChatSessionByGroupChat(MobileGroupChat groupChat) {
		ChatService.getInstance().updateChatSessionByGroupChat(groupChat);
	}

	public ChatSession getChatSessionByChatId(String chatId) {
		return ChatService.getInstance().getChatSessionByChatId(chatId);
	}

	public void updateChatSessionWhenChatActivityExit(MobileChat chat) {
		if (chat == null || chat.getChatId() == null) {
			return;
		}

		addOrUpdateChatSessionByChat(chat);
		// 因为ChatSessionList页面需要显示最新的聊天消息内容，所以内存中保留聊天记录，但是不保留「加载更多」的聊天记录
		ChatMessageCenter.getInstance().retainLastChatMessagesInMem(
				chat.getChatId(), 100);
	}

	/**
	 * Creates a session for the chat if none exists, otherwise marks it read and swaps in the new
	 * chat object.
	 */
	public void addOrUpdateChatSessionByChat(MobileChat chat) {
		if (chat == null || chat.getChatId() == null) {
			return;
		}

		ChatSession chatSession = getChatSessionByChatId(chat.getChatId());
		if (chatSession == null) {
			if (chat instanceof MobileGroupChat) {
				MobileGroupChat groupChat = (MobileGroupChat) chat;
				MobileGroupMemberStatus status = groupChat.getStatus();
				// A group the user has quit or that was dismissed gets no new session.
				if (MobileGroupMemberStatus.QUITED.equals(status)
						|| MobileGroupMemberStatus.DISMISSED.equals(status)) {
					return;
				}
			}
			ChatMessage chatMessage = ChatMessageCenter.getInstance()
					.getLastChatMessageByChatId(chat.getChatId());
			// The new session is dated by the last cached message, or by the current time if there
			// is none.
			chatSession = new ChatSession(ChatSession.ChatSessionType.CHAT, chat, 0,
					chatMessage == null ? System.currentTimeMillis()
							: chatMessage.getTime());
		} else {
			chatSession.setUnreadCount(0);
			chatSession.setChat(chat);
		}
		ChatService.getInstance().updateChatSession(chatSession);
	}

	private void updateChatSession(ChatSession chatSession) {
		ChatService.getInstance().updateChatSession(chatSession);
	}

	public void removeChatSessionByChatId(String chatId) {
		ChatService.getInstance().removeChatSessionByChatId(chatId);
	}

	public void updateChatSessionLastUpdateTimeByChatId(String chatId,
			long lastUpdateTime, boolean syncToDb) {
		ChatService.getInstance().updateChatSessionLastUpdateTimeByChatId(
				chatId, lastUpdateTime, syncToDb);
	}

	public void setChatSessionReadByChatId(String chatId) {
		ChatService.getInstance().setChatSessionRead(chatId);
	}

	public void sortAllChatSessions() {
		ChatService.getInstance().sortAllChatSessions();
	}

	public int getUnreadChatCount() {
		return ChatService.getInstance().getUnreadChatCount();
	}

	public long getUnreadMsgCountByChatId(String chatId) {
		return ChatService.getInstance().getUnreadMsgCountByChatId(chatId);
	}

	public boolean hasUnreadChat() {
		return ChatService.getInstance().hasUnreadChat();
	}

	/**
	 * Non-group chats always show counts; a group hides them only when notifyNewMessage is
	 * Boolean.FALSE, so true or null both show.
	 */
	public boolean shouldShowUnreadCount(MobileChat chat) {
		return !(chat instanceof MobileGroupChat)
				|| !BooleanUtils
						.isFalse(((MobileGroupChat) chat).getNotifyNewMessage());
	}

	/**
	 * Does nothing when the chat has no session.
	 */
	public void updateMaxAsReadIdByChatId(String chatId, String maxAsReadId) {
		ChatSession chatSession = getChatSessionByChatId(chatId);
		if (chatSession != null) {
			chatSession.setMaxReadMsgId(maxAsReadId);
			ChatService.getInstance().updateChatSession(chatSession);
		}
	}

	/**
	 * Only CHAT-type sessions with a non-null read marker are included, keyed by chat id.
	 */
	public Map<String, String> getMaxAsReadMsgIds() {
		Map<String, String> maxAsReadMsgIds = new HashMap<String, String>();
		List<ChatSession> chatSessions = ChatService.getInstance()
				.getChatSessions();
		for (ChatSession chatSession : chatSessions) {
			if (chatSession.getChatSessionType() == ChatSession.ChatSessionType.CHAT
					&& chatSession.getMaxReadMsgId() != null) {
				maxAsReadMsgIds.put(chatSession.getChatId(),
						chatSession.getMaxReadMsgId());
			}
		}
		return maxAsReadMsgIds;
	}

	/**
	 * Sent with no extendInfos, since no response handling depends on context.
	 */
	public void reportInputting(String chatId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chatId", chatId);
		httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.POST,
				CMD_INPUTTING, CMD_INPUTTING, params, null));
	}

	public void notifyInputting(String chatId) {
		notifyUI(new ObserverResult(ChatObserver.Event.INPUTTING, new Result(0,
				null, chatId)));
	}

	/**
	 * Messages sent by the login user always count as read; others are looked up by message id.
	 */
	public boolean isVoiceRead(ChatMessage message) {
		return message.isFromLoginUser()
				|| ChatMessageCenter.getInstance().isVoiceRead(
						message.getMsgId());
	}

	public void setVoiceRead(String msgId, long time) {
		ChatMessageCenter.getInstance().setVoiceRead(msgId, time);
	}

	/**
	 * Moves every message whose status is not normal, such as sending or failed, to the end in its
	 * original order: N1, S, N2, F becomes N1, N2, S, F. This reorders the list returned by the
	 * cache.
	 */
	public List<ChatMessage> getChatMessageByChatIdWhenEnterChatActivity(
			String chatId) {
		List<ChatMessage> chatMessages = ChatMessageCenter.getInstance()
				.getChatMessagesByChatId(chatId);

		List<ChatMessage> pendingChatMessages = new ArrayList<ChatMessage>();
		Iterator<ChatMessage> iterator = chatMessages.iterator();
		while (iterator.hasNext()) {
			ChatMessage message = iterator.next();
			if (message.getStatus() != ChatMessage.STATUS_NORMAL) {
				iterator.remove();
				pendingChatMessages.add(message);
			}
		}
		chatMessages.addAll(pendingChatMessages);
		return chatMessages;
	}

	/**
	 * Scans from the newest message back and returns the first that is not a group-member notice
	 * and not a system message, except that system messages count in a friend-registration chat;
	 * null if none qualifies.
	 */
	public ChatMessage getLastDisplayChatMessageByChatSession(
			ChatSession chatSession) {
		MobileChat chat = chatSession.getChat();
		if (chat == null) {
			return null;
		}

		ChatMessage message;
		List<ChatMessage> chatMessages = ChatMessageCenter.getInstance()
				.getChatMessagesByChatId(chat.getChatId());
		if (!Utils.isEmpty(chatMessages)) {
			for (int i = chatMessages.size() - 1; i >= 0; --i) {
				message = chatMessages.get(i);
				if (message.getType() != ChatMessage.Type.GROUP_MEMBER
						&& (message.getType() != ChatMessage.Type.SYSTEM || chat instanceof MobileFriendRegChat)) {
					return message;
				}
			}
		}

		return null;
	}

	/**
	 * The local id is the current time in milliseconds; status is left for sendMessage to set.
	 */
	public ChatMessage genTextMessage(String chatId, MobileScopedUser sender,
			String content) {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setChatId(chatId);
		if (sender != null) {
			chatMessage.setUserId(sender.getId());
			chatMessage.setAvatar(sender.getAvatar());
		}
		chatMessage.setLocalId("" + System.currentTimeMillis());
		chatMessage.setFromLoginUser(true);
		chatMessage.setTime(System.currentTimeMillis());

		ChatMsgText text = new ChatMsgText();
		text.setContent(content);

		chatMessage.setChatMsgItem(text);

		return chatMessage;
	}

	/**
	 * autoRemove chooses the transient image item; the EXIF orientation is read from the file at
	 * imagePath.
	 */
	public ChatMessage genImageMessage(String chatId, MobileScopedUser sender,
			String imagePath, boolean autoRemove) {
		String senderId = null;
		String avatar = null;
		if (sender != null) {
			senderId = sender.getId();
			avatar = sender.getAvatar();
		}

		ChatMessage chatMessage = ChatMessage.genDefaultInstance(chatId,
				senderId, avatar, true);
		int exif = ImageUtils.getExifOrientation(imagePath);
		ChatMsgItemBase msgItem;
		if (autoRemove) {
			ChatMsgTransientImg imgItem = new ChatMsgTransientImg();
			imgItem.setLocalPath(imagePath);

			imgItem.setImageExifOrientation(exif);

			msgItem = imgItem;
		} else {
			ChatMsgImg imgItem = new ChatMsgImg();
			imgItem.setLocalPath(imagePath);

			imgItem.setImageExifOrientation(exif);

			msgItem = imgItem;
		}
		chatMessage.setChatMsgItem(msgItem);

		return chatMessage;
	}

	/**
	 * Only the file name is kept as the local path; sendMessage and convertChatVoiceMessage prefix
	 * it with the recording directory, so the file must live there.
	 */
	public ChatMessage genVoiceMessage(String chatId, String userId,
			long duration, String filePath, VoiceAudition voiceAudition) {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setChatId(chatId);

		chatMessage.setFromLoginUser(true);
		chatMessage.setLocalId(Long.toString(System.currentTimeMillis()));
		chatMessage.setUserId(userId);
		chatMessage.setTime(System.currentTimeMillis());

		ChatMsgVoice voiceItem = new ChatMsgVoice();
		voiceItem.setDuration(duration);
		voiceItem.setLocalPath(new File(filePath).getName());
		voiceItem.setVoiceAudition(voiceAudition);
		chatMessage.setChatMsgItem(voiceItem);

		return chatMessage;

	}

	/**
	 * Adds type-specific fields to the caller's map, marks the message sending and caches it
	 * before the request, so the UI shows it pending and the response handler finds the same
	 * object through extendInfos.
	 */
	public void sendMessage(Map<String, Object> httpParams,
			ChatMessage chatMessage) {
		httpParams.put("localId", chatMessage.getLocalId());

		HttpRequest.Method method = HttpRequest.Method.POST;
		if (chatMessage.isText()) {
			httpParams.put("content",
					((ChatMsgText) chatMessage.getChatMsgItem()).getContent());
		} else if (chatMessage.isImage() || chatMessage.isTransientImage()) {
			File compressedImageFile = null;
			try {
				String imagePath;
				if (chatMessage.isImage()) {
					imagePath = ((ChatMsgImg) chatMessage.getChatMsgItem())
							.getLocalPath();
				} else {
					imagePath = ((ChatMsgTransientImg) chatMessage
							.getChatMsgItem()).getLocalPath();
				}
				compressedImageFile = ImageUtils.getCompressedImageFile(context,
						imagePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			httpParams.put("picture", compressedImageFile);
			httpParams.put("transient", chatMessage.isTransientImage());
			method = HttpRequest.Method.MULTIPART_POST;
		} else if (chatMessage.isSecret()) {
			httpParams.put("secretId",
					((ChatMsgSecret) chatMessage.getChatMsgItem()).getSecretId());
			httpParams.put("chatId", chatMessage.getChatId());
		} else if (chatMessage.isGroupChat()) {
			httpParams.put(
					"sharedGroupChatId",
					((ChatMsgGroupChat) chatMessage.getChatMsgItem())
							.getChatId());
			httpParams.put("chatId", chatMessage.getChatId());
			httpParams.put("content", "");
			httpParams.put("localId2", chatMessage.getLocalId());
		} else if (chatMessage.isVoice()) {
			ChatMsgVoice localVoiceMessage = (ChatMsgVoice) chatMessage
					.getChatMsgItem();
			String localPath = Settings.RECORDING_PATH
					+ localVoiceMessage.getLocalPath();
			// Runs on the recorded file before it is attached, and the upload sends the file at
			// that same path.
			AmrConverter.convert(localPath, Settings.AMR_ENCODER_PATH);
			File voiceFile = new File(localPath);
			httpParams.put("voice", voiceFile);
			// Duration is taken in whole seconds from Utils.mills2second and scaled back to
			// milliseconds.
			httpParams.put("duration",
					Utils.mills2second(localVoiceMessage.getDuration()) * 1000L);
			// The audition enum's name in lower case.
			httpParams.put("changedType", localVoiceMessage.getVoiceAudition()
					.name().toLowerCase());
			method = HttpRequest.Method.MULTIPART_POST;
		}
		chatMessage.setStatus(ChatMessage.STATUS_SENDING);
		ChatMessageCenter.getInstance().addChatMessage(chatMessage);

		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put("chatMessage", chatMessage);
		httpProcessor.sendRequest(new HttpRequest(method, CMD_SEND_MESSAGE,
				CMD_SEND_MESSAGE, httpParams, extendInfos));
	}

	/**
	 * With fewer than 15 cached messages the chat is fetched afresh as a reload; with 15 or more
	 * only newer messages are fetched through loadMoreGroupChatMessage.
	 */
	public void reloadGroupChatMessage(String chatId) {
		if (ChatMessageCenter.getInstance().getChatMessagesByChatId(chatId).size() < 15) {
			Map<String, Object> extendInfos = new HashMap<String, Object>();
			extendInfos.put(EXTEND_INFO_KEY_CHAT_ID, chatId);
			extendInfos.put(EXTEND_INFO_KEY_EVENT,
					ChatObserver.Event.RELOAD_GROUP_CHAT_MESSAGE);

			Map<String, Object> params = getLoadGroupMessageParams(chatId);
			httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.GET,
					CMD_LOAD_GROUP_CHAT_MESSAGE, CMD_LOAD_GROUP_CHAT_MESSAGE,
					params, extendInfos));
		} else {
			loadMoreGroupChatMessage(chatId);
		}
	}

	/**
	 * Older messages stored locally are used first, with the min id set to the first of them; only
	 * when none exist does it ask the server for messages before the current min id.
	 */
	public void loadHistoryGroupChatMessage(String chatId) {
		List<ChatMessage> historyChatMessages = ChatMessageCenter
				.getInstance().getHistoryMessagesByChatId(chatId);
		int count = historyChatMessages.size();
		if (count > 0) {
			ChatMessageCenter.getInstance().setMinIdByChatId(chatId,
					historyChatMessages.get(0).getMsgId());
			ChatMessageCenter.getInstance().addHistoryMessages(chatId,
					historyChatMessages, false);
			notifyUI(new ObserverResult(ChatObserver.Event.LOADHISTORY_GROUP_CHAT_MESSAGE_FROM_DB,
					new Result(0, null, new Object[] { chatId, count })));
		} else {
			Map<String, Object> extendInfos = new HashMap<String, Object>();
			extendInfos.put(EXTEND_INFO_KEY_CHAT_ID, chatId);
			extendInfos.put(EXTEND_INFO_KEY_EVENT,
					ChatObserver.Event.LOADHISTORY_GROUP_CHAT_MESSAGE);
			Map<String, Object> params = getLoadGroupMessageParams(chatId);
			params.put("maxId",
					ChatMessageCenter.getInstance().getMinIdByChatId(chatId));
			httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.GET,
					CMD_LOAD_GROUP_CHAT_MESSAGE, CMD_LOAD_GROUP_CHAT_MESSAGE,
					params, extendInfos));

		}
	}

	/**
	 * The value held in minId comes from getMaxIdByChatId and is sent as the lower bound; with no
	 * value yet recorded, the event falls back to a reload.
	 */
	public void loadMoreGroupChatMessage(String chatId) {
		String minId = ChatMessageCenter.getInstance().getMaxIdByChatId(chatId);
					
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_CHAT_ID, chatId);
		extendInfos.put(EXTEND_INFO_KEY_EVENT, (minId == null) ? ChatObserver.Event.RELOAD_GROUP_CHAT_MESSAGE : ChatObserver.Event.LOADMORE_GROUP_CHAT_MESSAGE);

		Map<String, Object> params = getLoadGroupMessageParams(chatId);
		params.put("minId", minId);
		httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.GET,
				CMD_LOAD_GROUP_CHAT_MESSAGE, CMD_LOAD_GROUP_CHAT_MESSAGE,
				params, extendInfos));
	}

	private Map<String, Object> getLoadGroupMessageParams(String chatId) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("chatId", chatId);

		return httpParams;
	}

	/**
	 * Returns the id of the first message with a non-empty id, skipping those without one; for ids
	 * a, empty, c, empty it gives a, and getMaxIdByMessages gives c.
	 */
	private String getMinIdByMessages(List<ChatMessage> messages) {
		for (int i = 0; i < messages.size(); i++) {
			ChatMessage message = messages.get(i);
			if (!StringUtils.isEmpty(message.getMsgId())) {
				return message.getMsgId();
			}
		}
		return null;
	}

	private String getMaxIdByMessages(List<ChatMessage> messages) {
		for (int i = messages.size(); i > 0; --i) {
			ChatMessage message = messages.get(i - 1);
			if (!StringUtils.isEmpty(message.getMsgId())) {
				return message.getMsgId();
			}
		}
		return null;
	}

	/**
	 * The caller supplies all query params; only the event is added.
	 */
	public void reloadSingleChatMessage(Map<String, Object> httpParams) {
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_EVENT, ChatObserver.Event.RELOAD_SINGLE_CHAT_MESSAGE);
		httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.GET,
				CMD_LOAD_SINGLE_CHAT_MESSAGE, CMD_LOAD_SINGLE_CHAT_MESSAGE,
				httpParams, extendInfos));
	}

	/**
	 * pm is set only when the params name a chat, and may be null if no max id is recorded for it.
	 */
	public void loadMoreSingleChatMessage(Map<String, Object> httpParams) {
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_EVENT, ChatObserver.Event.LOADMORE_SINGLE_CHAT_MESSAGE);
		if (httpParams.containsKey("chatId")) {
			httpParams.put("pm", ChatMessageCenter.getInstance()
					.getMaxIdByChatId((String) httpParams.get("chatId")));
		}
		httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.GET,
				CMD_LOAD_SINGLE_CHAT_MESSAGE, CMD_LOAD_SINGLE_CHAT_MESSAGE,
				httpParams, extendInfos));
	}

	public void loadChatPreviews() {
		internalLoadChatPreviews(false, new HashMap<String, Object>());
	}

	public void loadChatPreviewsFromPush(PushNotification pushNotification,
			String chatId) {
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_PUSH_NOTIFICATION, pushNotification);
		extendInfos.put(EXTEND_INFO_KEY_CHAT_ID, chatId);
		internalLoadChatPreviews(true, extendInfos);
	}

	/**
	 * The download and read markers are sent only for a known session with a non-blank max id;
	 * otherwise the server is asked for the full preview.
	 */
	public void loadChatPreviewFromPush(PushNotification pushNotification,
			String chatId, PushType pushType) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chatId", chatId);
		ChatSession chatSession = getChatSessionByChatId(chatId);
		if (chatSession != null) {
			String minId = ChatMessageCenter.getInstance().getMaxIdByChatId(
					chatId);
			
			if (StringUtils.isNotBlank(minId)) {
				params.put("maxDownloadedMsgId", minId);
				params.put("maxReadMsgId", chatSession.getMaxReadMsgId());
			}
		}

		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_PUSH_NOTIFICATION, pushNotification);
		extendInfos.put(EXTEND_INFO_KEY_CHAT_ID, chatId);
		extendInfos.put(EXTEND_INFO_KEY_PUSH_TYPE, pushType);

		httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.GET,
				CMD_LOAD_CHAT, CMD_LOAD_CHAT, params, extendInfos));
	}

	/**
	 * Each chat that has a session and a non-blank max message id is reported with that id, so the
	 * server can send only newer previews. chatIds and minMsgIds grow together, while a read
	 * marker is added only when it is non-null, its chat placed before those without one. With no
	 * qualifying sessions, every parameter is an empty string.
	 */
	private void internalLoadChatPreviews(boolean fromPush,
			Map<String, Object> extendInfos) {
		Map<String, Object> params = new HashMap<String, Object>();

		List<ChatSession> chatSessions = getChatSessions();
		List<String> chatIds = new ArrayList<String>();
		List<String> minMsgIds = new ArrayList<String>();
		List<String> maxAsReadMsgIds = new ArrayList<String>();

		for (ChatSession chatSession : chatSessions) {
			if (chatSession.getChat() != null) {
				String chatId = chatSession.getChat().getChatId();
				String minId = ChatMessageCenter.getInstance()
						.getMaxIdByChatId(chatId);
				if (StringUtils.isNotBlank(minId)) {
					// Sessions A with marker r1, B with none and C with marker r3 give chatIds A,
					// C, B and markers r1, r3, since C is inserted at index 1, the count of
					// markers seen before it.
					int at = chatIds.size();
					if (chatSession.getMaxReadMsgId() != null) {
						at = maxAsReadMsgIds.size();
						maxAsReadMsgIds.add(chatSession.getMaxReadMsgId());
					}
					chatIds.add(at, chatId);
					minMsgIds.add(at, minId);
				}
			}
		}
		
		params.put("chatIds[]", StringUtils.join(chatIds, ","));
		params.put("minMsgIds[]", StringUtils.join(minMsgIds, ","));
		params.put("maxAsReadMsgIds[]",
				StringUtils.join(maxAsReadMsgIds, ","));
		// Stored so handleLoadChatsResponse can tell a push-triggered load from an ordinary one.
		extendInfos.put(EXTEND_INFO_KEY_LOAD_CHAT_FROM_PUSH, fromPush);
		
		httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.POST,
				CMD_LOAD_CHATS, CMD_LOAD_CHATS, params, extendInfos));
	}

	/**
	 * Toggles the like locally before the request: a count of 4 not yet liked becomes 5 and liked,
	 * and the like command is sent; the reverse gives 3 and the unlike command. Only user messages
	 * can be liked.
	 */
	public void likeMessage(ChatMessage chatMessage) {
		if (chatMessage.isUserMessage()) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("mid", chatMessage.getMsgId());
			Map<String, Object> extendInfos = new HashMap<String, Object>();
			extendInfos.put(EXTEND_INFO_KEY_CHAT_MESSAGE, chatMessage);
			boolean toLike;
			long likeCount = chatMessage.getLikedCount();
			toLike = !chatMessage.isLikedByCurUser();
			chatMessage.setLikedCount(toLike ? (likeCount + 1)
					: (likeCount - 1));
			chatMessage.setLikedByCurUser(toLike);
			ChatMessageCenter.getInstance().updateChatMessage(chatMessage);
			String s = toLike ? CMD_LIKE_MESSAGE : CMD_DISLIKE_MESSAGE;
			httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.POST,
					s, s, params, extendInfos));
		}
	}

	public void receiveMessageLikeCount(String chatId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cid", chatId);
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_CHAT_ID, chatId);
		httpProcessor.sendRequest(new HttpRequest(HttpRequest.Method.GET,
				CMD_NEW_LIKE_COUNT, CMD_NEW_LIKE_COUNT, params, extendInfos));
	}

	/**
	 * On a parse error the status stays as the server sent it but the data is null; otherwise the
	 * data is an array of chat id and count.
	 */
	private void handleNewLikeCountResponse(final HttpRequest request,
			final HttpJsonResponse response) {
		String chatId = (String) ((Map<String, Object>) request
				.getExtendInfos()).get(EXTEND_INFO_KEY_CHAT_ID);

		Result result = new Result(response.getStatusCode(),
				response.getErrMsg());
		if (response.getStatusCode() == 0) {
			try {
				JsonNode data = response.getData();
				long likeCount = jacksonMapper.fromJson(data, long.class,
						"newLikeCount");
				result.setData(new Object[] { chatId, likeCount });
			} catch (JacksonMapper.JacksonException e) {
				logger.error("parse data err");
				result.setData(null);
			}
		}

		notifyUI(new ObserverResult(ChatObserver.Event.RECV_MESSAGE_LIKE_COUNT,
				result));
	}
}
