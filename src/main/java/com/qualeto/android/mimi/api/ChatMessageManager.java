/*
 * Keeps the app's chat state in step with the server. Public methods build ApiRequests for
 * previews, message pages, chat detail, like counts, message status and outgoing messages, and
 * onResponse routes each reply by URL to a private handler. The handlers parse the JSON into
 * response types and turn server messages into ChatMessage objects through the mapper factories.
 * They store chats, sessions and messages in the caches reached through models, then post
 * ObserverResult events keyed by integer codes. Each request carries in its body what its handler
 * needs later, such as an event code, the local outgoing message or a pending PushNotification, so
 * a sender and its handler must agree on those keys. Shared state includes the open chat id, the
 * last confirmed background flag and the per-user set of group chat ids whose notifications are
 * off.
 */
package com.qualeto.android.mimi.api;

import android.content.Intent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.chat.mapper.ChatMapperFactory;
import com.qualeto.android.mimi.models.chat.mapper.ChatMessageMapper;
import com.qualeto.android.mimi.models.chat.mapper.ChatMsgMapperFactory;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.ObserverResult;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.SysNotification;
import com.qualeto.android.mimi.models.entities.chat.AnonymousLetterSingleChat;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupChat;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgImg;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgImgBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSecret;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgText;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgTransientImg;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgVoice;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.ChatType;
import com.qualeto.android.mimi.models.entities.chat.FriendImpressionSingleChat;
import com.qualeto.android.mimi.models.entities.chat.FriendRegSingleChat;
import com.qualeto.android.mimi.models.entities.chat.GroupApplicationChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChatDetailData;
import com.qualeto.android.mimi.models.entities.chat.GroupSingleChat;
import com.qualeto.android.mimi.models.entities.chat.NearbySingleChat;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SendMessageResult;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.models.entities.chat.SingleChatDetailData;
import com.qualeto.android.mimi.models.entities.chat.SingleChatMessageResult;
import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;
import com.qualeto.android.mimi.models.entities.push.PushNotification;
import com.qualeto.android.mimi.models.entities.push.PushType;
import com.qualeto.android.mimi.models.request.MemberRole;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.models.cache.chat.SessionCache;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.models.support.NotificationCountStore;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.ApiRequest.HttpMethod;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.domain.GroupApplicationChatMessageResp;
import com.qualeto.android.mimi.network.domain.LoadDetailResp;
import com.qualeto.android.mimi.network.domain.LoadHistoryMessagesResp;
import com.qualeto.android.mimi.network.domain.LoadNewMessagesResp;
import com.qualeto.android.mimi.network.domain.MessageStatusResp;
import com.qualeto.android.mimi.network.domain.NewLikeCountResp;
import com.qualeto.android.mimi.network.domain.PreviewResp;
import com.qualeto.android.mimi.network.domain.PreviewsResp;
import com.qualeto.android.mimi.network.domain.SendMessageResp;
import com.qualeto.android.mimi.network.domain.SendSummonsResp;
import com.qualeto.android.mimi.network.domain.SingleChatMsgResp;
import com.qualeto.android.mimi.push.PushReportManager;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.activities.chat.GroupApplicationChatActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatActivity;
import com.qualeto.android.mimi.ui.activities.chat.SingleChatActivity;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ImageUtils;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.soundtouch.AmrConverter;
import com.qualeto.android.soundtouch.VoicePaths;
import com.qualeto.common.api.ApiErrors.ApiServerException;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatPreview;
import com.qualeto.mimi.model.domain.mobile.MobileChatTextMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;
import com.qualeto.mimi.model.domain.mobile.MobileGroupApplicationAggregatePreview;
import com.qualeto.mimi.model.domain.mobile.MobileGroupApplicationChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileKnockAggregatePreview;
import com.qualeto.mimi.model.domain.mobile.MobilePreview;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotificationPreview;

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

public class ChatMessageManager extends BaseController {
	private static final Logger logger = LoggerFactory
			.getLogger(ChatMessageManager.class);
	/**
	 * Per-user key-value store; this class keeps the "group_chat_notification" id set and the
	 * saved unread chat count in it.
	 */
	private PreferenceStore keyValueStore;
	private NotificationCountStore notificationCountStore;
	/**
	 * Starts true, so no status request goes out while the app stays in the foreground until a
	 * background report has succeeded and stored false.
	 */
	private boolean inBackground = true;
	private UserService userService;
	/**
	 * Id of the chat the user has open, or null when none is open; isChatInForeground compares
	 * against it to decide between an in-chat event and a system notification.
	 */
	private String currentChatId = null;
	/**
	 * Picks a mapper for each server message; mapperFor may return null, and the convert methods
	 * then skip or return null for that message.
	 */
	private ChatMsgMapperFactory messageConverter;
	/**
	 * Turns a server MobileChat into the matching ChatBase subclass for the chat base cache and
	 * for results handed to observers.
	 */
	private ChatMapperFactory chatConverter;

	public ChatMessageManager() {
		super();
		// Each URL registered here is one that onResponse compares against, so a reply to a
		// request sent under that URL comes back into this controller.
		network.register("chat/previews", this);
		network.register("chat/remark-previews", this);
		network.register("chat/preview", this);
		network.register("chat/inputting", this);
		network.register("chat/summons", this);
		network.register("chat/message", this);
		network.register("chat/message/like", this);
		network.register("chat/message/unlike", this);
		network.register("chat/message/new_like_count", this);
		network.register("chat/messages/status", this);
		network.register("status", this);
		network.register("chat/new-messages", this);
		network.register("chat/history-messages", this);
		network.register("chat/detail", this);
		network.register("chat/messages", this);
		network.register("chat/group/application/previews", this);
		// The stores and the user service are fetched once at construction and shared by every
		// later call.
		keyValueStore = AppModels.getInstance().getPreferenceStore();
		notificationCountStore = AppModels.getInstance().getNotificationCountStore();
		userService = AppModels.getInstance().getUserService();
		messageConverter = new ChatMsgMapperFactory();
		chatConverter = new ChatMapperFactory();
	}

	/**
	 * Posts event 5 with no data; handlePreviewResult calls it once a single preview has been
	 * applied to the caches.
	 */
	public void postRefreshEvent() {
		notifyChanged(new ObserverResult(
				Integer.valueOf(5), null));
	}

	@Override
	public void onResponse(ApiRequest request, JsonApiResponse response) {
		// The exact URL string picks the handler; a URL with no branch below is received but
		// nothing happens.
		String url = request.getUrl();
		if ("chat/previews".equals(url)) {
			handlePreviewsResult(request, response);
		} else if ("chat/remark-previews".equals(url)) {
			handleRemarkPreviewsResult(request, response);
		} else if ("chat/preview".equals(url)) {
			handlePreviewResult(request, response);
		} else if ("chat/summons".equals(url)) {
			handleSendSummonsResult(request, response);
		} else if ("chat/message".equals(url)) {
			handleSendMessageResult(request, response);
		} else if ("chat/messages".equals(url)) {
			// "chat/messages" serves two kinds of chat, so the request tag set by
			// loadSingleChatMessages or loadGroupApplicationMessages chooses the handler, and any
			// other tag is dropped.
			if (request.getTag() == "loadSingleChatMessage") {
				handleSingleChatMessages(request, response);
			} else if (request.getTag() == "loadGroupApplicationChatMessage") {
				handleGroupApplicationMessages(request, response);
			}
		} else if ("chat/message/new_like_count".equals(url)) {
			handleLikeCount(request, response);
		} else if ("chat/messages/status".equals(url)) {
			handleMessageStatus(request, response);
		} else if ("status".equals(url)) {
			handleStatusReport(request, response);
		} else if ("chat/new-messages".equals(url)) {
			handleNewMessages(request, response);
		} else if ("chat/history-messages".equals(url)) {
			handleHistoryMessages(request, response);
		} else if ("chat/detail".equals(url)) {
			handleChatDetail(request, response);
		} else if ("chat/group/application/previews".equals(url)) {
			handleGroupApplicationPreviewsResult(request, response);
		}
	}

	/**
	 * Runs over each new message once before it is cached; voice items get a file name derived
	 * from their URL, and auto-download is attempted for them.
	 */
	private void processVoiceMessages(final String chatId,
			final List<ChatMessage> newMessages) {
		if (AppUtils.isCollectionEmpty(newMessages))
			return;

		for (final ChatMessage message : newMessages) {
			if (message.getType() == ChatMessage.Type.VOICE) {
				ChatMsgVoice voice = (ChatMsgVoice) message.getChatMsgItem();

				// Hashing the voice URL gives a stable file name, so the same remote voice always
				// maps to the same file under the voice directory.
				voice.setLocalPath(AppUtils.toHashKey(voice.getVoiceUrl()));

				autoDownloadVoice(message);
			}
		}
	}

	/**
	 * Called after a voice send succeeds: the server copy gets the URL-derived name that
	 * processVoiceMessages would give it, and the recorded file is renamed from its local name to
	 * that name inside the voice directory.
	 */
	private void copyVoiceFile(ChatMessage serverMessage,
			ChatMessage localMessage) {
		ChatMsgVoice srcVoice = (ChatMsgVoice) localMessage.getChatMsgItem();
		ChatMsgVoice destVoice = (ChatMsgVoice) serverMessage.getChatMsgItem();

		destVoice.setLocalPath(AppUtils.toHashKey(destVoice.getVoiceUrl()));

		FileCache.rename(VoicePaths.getVoiceDir() + srcVoice.getLocalPath(),
				VoicePaths.getVoiceDir() + destVoice.getLocalPath());
	}

	private void autoDownloadVoice(ChatMessage message) {
		// Auto-download happens only when the network name matches "wifi" ignoring case; on other
		// networks the voice waits until played.
		if ("wifi".equalsIgnoreCase(AppUtils.getNetworkName(context)))
			VoicePlayer.getInstance().play(message, false);
	}

	/**
	 * A null chat gives an empty chat id rather than null, so the messages still convert.
	 */
	private List<ChatMessage> convertMessages(
			final List<MobileChatMessage> messages, final MobileChat chat) {
		String chatId = chat == null ? "" : chat.getChatId();
		return convertMessages(messages, chatId);
	}

	private List<ChatMessage> convertMessages(
			final List<MobileChatMessage> messages, final String chatId) {
		List<ChatMessage> result = new ArrayList<ChatMessage>();
		// An empty or null list, or a null chat id, yields an empty list; the result is never
		// null.
		if (AppUtils.isCollectionEmpty(messages) || chatId == null)
			return result;

		for (final MobileChatMessage message : messages) {
			ChatMessageMapper mapper = messageConverter
					.mapperFor(message);
			// Messages with no mapper are skipped, so the result can be shorter than the input;
			// for example, three messages of which one has no mapper give two ChatMessages.
			if (mapper == null)
				continue;

			result.add(mapper.toChatMessage(message, chatId));
		}

		return result;
	}

	private ChatMessage convertMessage(MobileChatMessage message, MobileChat chat) {
		String chatId = chat == null ? "" : chat.getChatId();
		return convertMessage(message, chatId);
	}

	private ChatMessage convertMessage(final MobileChatMessage message,
			final String chatId) {
		ChatMessageMapper mapper = messageConverter.mapperFor(message);
		// Unlike the list version this returns null for an unmapped message, so callers must
		// check.
		return mapper == null ? null : mapper.toChatMessage(message, chatId);
	}

	/**
	 * Handles replies tagged "loadSingleChatMessage": saves the chat, merges the messages into the
	 * cache, moves the session's update time and posts a SingleChatMessageResult under the event
	 * code the request carried.
	 */
	private void handleSingleChatMessages(final ApiRequest request,
			final JsonApiResponse response) {
		Map<String, Object> body = (Map<String, Object>) request.getBody();
		// The event code comes from the request body set by loadSingleChatMessages (1000); a body
		// without it fails here on unboxing.
		int event = (Integer) body.get("event");

		// Three outcomes: a parsed reply posts code 0 with the result, a parse or mapping
		// exception posts -1004 with no data, and a server error forwards its code and message.
		if (response.getStatusCode() == 0)
			try {
				SingleChatMsgResp singleChatMsgResp = AppModels.getInstance()
						.getJsonMapper()
						.fromJson(response.getJsonData().toString(),
								SingleChatMsgResp.class);
				String chatId = null;
				// Chat details are saved before the messages so the chat base and login user are
				// cached when observers react.
				if (singleChatMsgResp.getChat() != null) {
					chatId = singleChatMsgResp.getChat().getChatId();
					saveChatDetails(singleChatMsgResp.getChat(),
							singleChatMsgResp.getLoginUser(), null, false);
				}

				List<ChatMessage> newMessages = convertMessages(
						singleChatMsgResp.getMessages(),
						singleChatMsgResp.getChat());

				// allData is passed as false, so the merge tells the cache that older messages may
				// still exist on the server.
				saveMessages(chatId, newMessages, false, false);

				// The last converted message is taken as the newest, so its time becomes the
				// session's update time; nothing moves when no chat or no message came back.
				if (chatId != null && !AppUtils.isCollectionEmpty(newMessages))
					models.getSessionCache().setLastUpdateTime(chatId,
							newMessages.get(newMessages.size() - 1).getTime(),
							true);

				SingleChatMessageResult result = new SingleChatMessageResult();
				result.setSupportChat(singleChatMsgResp.isSupportChat());
				result.setAnonymousUser(ScopedUser
						.parseScopedUser(singleChatMsgResp.getAnonymousUser()));
				result.setAvatarId(singleChatMsgResp.getAvatarId());
				result.setLoginUser(ScopedUser
						.parseScopedUser(singleChatMsgResp.getLoginUser()));
				result.setMessages(newMessages);
				result.setSystemAlert(singleChatMsgResp.getSystemAlert());
				result.setKnockNotice(singleChatMsgResp.getKnockNotice());
				// The chat field of the result stays unset when the reply has no chat.
				if (singleChatMsgResp.getChat() != null)
					result.setChat(chatConverter.mapperFor(
							singleChatMsgResp.getChat()).toChat(
							singleChatMsgResp.getChat()));

				notifyChanged(new ObserverResult(Integer.valueOf(event),
						new ApiResponse(0, null, result)));
			} catch (Exception e) {
				logger.error(AppUtils.stackTraceToString(e));
				notifyChanged(new ObserverResult(Integer.valueOf(event),
						new ApiResponse(-1004, null, null)));
			}
		else
			notifyChanged(new ObserverResult(Integer.valueOf(event),
					new ApiResponse(response.getStatusCode(),
							response.getErrMsg(), null)));

	}

	/**
	 * Handles replies tagged "loadGroupApplicationChatMessage" under the event code from the body
	 * (3001). A reply with a validation question posts only that question; otherwise the messages
	 * are converted, their voices prepared and the chat saved. These messages are returned in the
	 * result but not merged into the message cache.
	 */
	private void handleGroupApplicationMessages(final ApiRequest request,
			final JsonApiResponse response) {
		Map<String, Object> body = (Map<String, Object>) request.getBody();
		int event = (Integer) body.get("event");

		if (response.getStatusCode() == 0)
			try {
				GroupApplicationChatMessageResp groupApplicationChatMsgResp = models
						.getJsonMapper().fromJson(
								response.getJsonData().toString(),
								GroupApplicationChatMessageResp.class);

				// When a validation question is present nothing is saved and no messages are
				// converted.
				if (groupApplicationChatMsgResp.getValidationQuestion() != null)
					notifyChanged(new ObserverResult(Integer.valueOf(event),
							new ApiResponse(0, null, groupApplicationChatMsgResp
									.getValidationQuestion())));
				else {
					List<ChatMessage> newMessages = new ArrayList<ChatMessage>();
					// The null and empty check keeps newMessages as an empty list, never null, for
					// the result.
					if (groupApplicationChatMsgResp.getMessages() != null
							&& !groupApplicationChatMsgResp.getMessages()
									.isEmpty())
						newMessages = convertMessages(
								groupApplicationChatMsgResp.getMessages(),
								groupApplicationChatMsgResp.getChat());

					String chatId = null;
					if (groupApplicationChatMsgResp.getChat() != null) {
						chatId = groupApplicationChatMsgResp.getChat()
								.getChatId();
						saveChatDetails(groupApplicationChatMsgResp.getChat(),
								groupApplicationChatMsgResp.getLoginUser(),
								null, false);
					}
					processVoiceMessages(chatId, newMessages);

					if (chatId != null && !AppUtils.isCollectionEmpty(newMessages))
						models.getSessionCache().setLastUpdateTime(chatId,
								newMessages.get(newMessages.size() - 1).getTime(),
								true);

					SingleChatMessageResult result = new SingleChatMessageResult();
					result.setSupportChat(groupApplicationChatMsgResp
							.isSupportChat());
					result.setLoginUser(ScopedUser
							.parseScopedUser(groupApplicationChatMsgResp
									.getLoginUser()));
					result.setMessages(newMessages);
					if (groupApplicationChatMsgResp.getChat() != null)
						result.setChat(chatConverter.mapperFor(
								groupApplicationChatMsgResp.getChat()).toChat(
								groupApplicationChatMsgResp.getChat()));

					notifyChanged(new ObserverResult(Integer.valueOf(event),
							new ApiResponse(0, null, result)));
				}
			} catch (Exception e) {
				logger.error(AppUtils.stackTraceToString(e));
				notifyChanged(new ObserverResult(Integer.valueOf(event),
						new ApiResponse(-1004, null, null)));
			}
		else
			notifyChanged(new ObserverResult(Integer.valueOf(event),
					new ApiResponse(response.getStatusCode(),
							response.getErrMsg())));
	}

	/**
	 * Finishes a send started by fillSendParams: the local message from the request body is
	 * updated with the server's copy, its status set, the cache refreshed, and event 2 posted.
	 * When the send failed and the chat has a session, a failure notification is shown unless that
	 * chat is open in the foreground.
	 */
	private void handleSendMessageResult(final ApiRequest request,
			final JsonApiResponse response) {
		Map<String, Object> body = (Map<String, Object>) request.getBody();
		// The same ChatMessage object that fillSendParams added to the cache, so status changes
		// below show up wherever it is held.
		ChatMessage localMessage = (ChatMessage) body.get("chatMessage");
		ApiResponse result = new ApiResponse(response.getStatusCode(),
				response.getErrMsg());
		int resultCode = response.getStatusCode();
		// Status is first set from the server code alone; a later parse failure still turns it to
		// failed.
		localMessage.setStatus(resultCode == 0 ? ChatMessage.STATUS_NORMAL : ChatMessage.STATUS_FAILED);
		// The compressed image file built for the upload is removed whatever the outcome.
		if (request.getParams().containsKey("picture"))
			FileUtils.deleteQuietly((File) request.getParams().get("picture"));
		// Parsing runs even for a non-zero code; if that parse throws, the message is marked
		// failed and the result still carries the chat id.
		try {
			SendMessageResp sendMessageResp = jsonMapper.fromJson(response
					.getJsonData().toString(), SendMessageResp.class);
			MobileChatUserMessage networkMessage = sendMessageResp.getMessage();
			List<MobileChatUserMessage> chatUserMessages = sendMessageResp
					.getMessages();
			// A reply holds either one message or a list; the single message takes precedence when
			// both are present.
			if (networkMessage != null) {
				ChatMessage serverMessage = convertMessage(networkMessage,
						localMessage.getChatId());
				// 语音特殊处理
				if (serverMessage.isVoice())
					copyVoiceFile(serverMessage, localMessage);

				localMessage.update(serverMessage);
				localMessage.setStatus(ChatMessage.STATUS_NORMAL);
				models.getMessageCache()
						.updateMessage(localMessage);
			} else if (chatUserMessages != null) {
				List<MobileChatMessage> messages = new ArrayList<MobileChatMessage>();
				messages.addAll(chatUserMessages);
				List<ChatMessage> newMessages = convertMessages(messages,
						localMessage.getChatId());
				if (newMessages != null)
					for (ChatMessage serverMessage : newMessages) {
						localMessage.update(serverMessage);
						serverMessage.setStatus(ChatMessage.STATUS_NORMAL);
						models.getMessageCache()
								.updateMessage(localMessage);
					}
			}

			// For text messages the sent content is passed to EmoticonHelper to update the recent
			// emoticons.
			if (networkMessage instanceof MobileChatTextMessage) {
				EmoticonHelper
						.addRecentEmoticons(((MobileChatTextMessage) networkMessage)
								.getContent());
			}

			// Writes the updated local message back under its chat, after any updateMessage calls
			// above.
			models.getMessageCache().replaceMessage(
					localMessage.getChatId(), localMessage);
			result.setData(new SendMessageResult(localMessage.getChatId()));
		} catch (Exception e) {
			localMessage.setStatus(ChatMessage.STATUS_FAILED);
			result.setData(new SendMessageResult(localMessage.getChatId()));
		}

		notifyChanged(new ObserverResult(Integer.valueOf(2),
				result));
		String chatId = localMessage.getChatId();
		// resultCode is the server code, not the parse outcome, so a parse failure on a code-0
		// reply shows no notification.
		if (chatId != null && resultCode != 0
				&& models.getSessionCache().getSession(chatId) != null) {
			ChatBase chatBase = models.getChatBaseCache().getBase(chatId);
			Intent intent = null;
			if (chatBase instanceof SingleChatBase)
				intent = SingleChatActivity.createIntent(context,
						(SingleChatBase) chatBase, false, true);
			else if (chatBase instanceof GroupChat)
				intent = GroupChatActivity.createIntent(context, chatId);
			else if (chatBase instanceof GroupApplicationChat)
				intent = GroupApplicationChatActivity.createIntent(context,
						(GroupApplicationChat) chatBase, true);
			if (intent == null)
				return;
			// A distinct action per intent keeps Android from treating two such intents as equal.
			intent.setAction(String.valueOf(System.currentTimeMillis()));
			intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The current time truncated to int serves as the notification id passed to the chat
			// activity.
			intent.putExtra("notificationId", (int) System.currentTimeMillis());

			// Shown when the app is in the background, or in the foreground with another chat
			// open; nothing is shown while this chat is on screen.
			if (!MainApplication.isInForeground())
				chatNotifier
						.notifyChat(context, intent, context.getString(
								R.string.message_send_failed_notification_message),
								Constants.NotificationId.CHAT_MESSAGE_SEND_FAILED_ID);
			else if (!isChatInForeground(chatId))
				chatNotifier
						.notifyChat(context, intent, context.getString(
								R.string.message_send_failed_notification_message),
								Constants.NotificationId.CHAT_MESSAGE_SEND_FAILED_ID);

		}
	}

	/**
	 * Handles a summons reply: the server message is converted, added to the list the message
	 * cache returns, written back with replaceMessage and posted as event 7.
	 */
	private void handleSendSummonsResult(final ApiRequest request,
			final JsonApiResponse response) {
		Map<String, Object> body = (Map<String, Object>) request.getBody();
		// The chat id comes from the body set by sendSummonsRequest.
		String chatId = (String) body.get("chatId");
		ApiResponse result = new ApiResponse(response.getStatusCode(),
				response.getErrMsg());
		if (response.getStatusCode() == 0)
			try {
				SendSummonsResp sendSummonsResp = jsonMapper.fromJson(response
						.getJsonData().toString(), SendSummonsResp.class);
				MobileChatUserMessage networkMessage = sendSummonsResp
						.getMessage();
				ChatMessage serverMessage = convertMessage(networkMessage,
						chatId);
				List<ChatMessage> conversation = models
						.getMessageCache().getMessages(
								chatId);
				conversation.add(serverMessage);
				models.getMessageCache().replaceMessage(
						serverMessage.getChatId(), serverMessage);
				result.setData(serverMessage);
			} catch (ApiServerException e) {
				logger.error("parse data err");
			}
		// Event 7 is posted on every reply; data is only set when the reply parsed.
		notifyChanged(new ObserverResult(Integer.valueOf(7), result));
	}

	/**
	 * Handles a single-chat preview sent by loadPreviewForPush: updates the session and cached
	 * messages, records group chats whose notifications are off, then shows the pending push
	 * notification or alerts the chat.
	 */
	private void handlePreviewResult(final ApiRequest request,
			final JsonApiResponse response) {
		Map<String, Object> body = (Map<String, Object>) request.getBody();
		PushNotification pushNotification = (PushNotification) body
				.get("pushNotification");
		String chatId = (String) body.get("chatId");
		PushType pushType = (PushType) body
				.get("pushType");
		// Success is decided by the server code only; a parse failure below is logged and still
		// counts as success for the alert.
		boolean isSuccess = response.getStatusCode() == 0;
		if (isSuccess)
			try {
				PreviewResp previewResp = jsonMapper.fromJson(response
						.getJsonData().toString(), PreviewResp.class);
				MobileChatPreview preview = previewResp.getPreview();

				updateSessionFromPreview(chatId, preview, pushType);
				saveMessagesFromPreview(preview);
				// A group chat with notifications off has its id added to the stored set, creating
				// the set on first use.
				if (!shouldNotifyChat(preview.getChat())) {
					Set<String> groupChatNotifications = keyValueStore
							.getUserValue(new TypeReference<Set<String>>() {
							}, "group_chat_notification", null);
					if (groupChatNotifications == null)
						groupChatNotifications = new HashSet<String>();
					groupChatNotifications.add(preview.getChat().getChatId());
					keyValueStore.saveUserValue(groupChatNotifications,
							"group_chat_notification");
				}

				postRefreshEvent();
			} catch (ApiServerException e) {
				logger.error("parse data err");
			}

		// A prepared PushNotification is shown even when loading failed; without one, the chat is
		// only alerted when the reply succeeded.
		if (pushNotification != null) {
			notificationCountStore.updateCount(pushNotification.getPushType()
					.name(), pushNotification
					.getChatId(), pushNotification
					.getNotificationId());
			chatNotifier.notifyGroupChat(context,
					pushNotification.getNotifyIntent(), pushNotification
							.getMessage(), pushNotification
							.getNotificationId(),
					pushNotification.getChatId());
		} else if (isSuccess) {
			chatNotifier.alertChat(context, chatId);
		}
		// The unread badge is recomputed from the session cache whatever the outcome.
		refreshUnreadBadge();
	}

	/**
	 * Handles "chat/previews" for both the normal list load and the load triggered by a push, told
	 * apart by the loadChatFromPush flag that requestChatPreviews always puts in the body.
	 */
	private void handlePreviewsResult(final ApiRequest request,
			final JsonApiResponse response) {
		Map<String, Object> body = (Map<String, Object>) request.getBody();
		boolean loadChatFromPush = (Boolean) body.get("loadChatFromPush");
		boolean isSuccess = response.getStatusCode() == 0;
		List<MobilePreview> previews = null;
		if (isSuccess) {
			try {
				previews = jsonMapper.fromJson(
						response.getJsonData().toString(), PreviewsResp.class)
						.getPreviews();
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		}
		if (loadChatFromPush) {
			PushNotification pushNotification = (PushNotification) body
					.get("pushNotification");
			String chatId = (String) body.get("chatId");

			// updatePreviewSessions runs only when previews parsed; a push with no prepared
			// notification alerts the chat only when it reports a new or changed unread count.
			if (previews != null
					&& updatePreviewSessions(ChatSession.PageFlags.CHAT,
							previews) && pushNotification == null)
				chatNotifier.alertChat(context, chatId);
			if (pushNotification != null) {
				notificationCountStore.updateCount(pushNotification.getPushType().name(),
						pushNotification.getChatId(),
						pushNotification.getNotificationId());
				chatNotifier.notifyGroupChat(context,
						pushNotification.getNotifyIntent(),
						pushNotification.getMessage(),
						pushNotification.getNotificationId(),
						pushNotification.getChatId());
			}
		} else {
			// The plain list load posts event 3 on success and failure alike; code -1004 gets the
			// localized load-failed text instead of the server message.
			if (isSuccess && previews != null) {
				updatePreviewSessions(ChatSession.PageFlags.CHAT, previews);
			}
			String errMsg;
			if (response.getStatusCode() == -1004) {
				errMsg = context.getString(R.string.toast_load_chats_failed);
			} else {
				errMsg = response.getErrMsg();
			}
			notifyChanged(new ObserverResult(
					Integer.valueOf(3),
					new ApiResponse(response.getStatusCode(), errMsg, null)));
		}
		refreshUnreadBadge();
	}

	/**
	 * Same flow as the normal list load but for the REMARK page; it always posts event 3 and does
	 * not refresh the unread badge.
	 */
	private void handleRemarkPreviewsResult(final ApiRequest request,
			final JsonApiResponse response) {
		boolean isSuccess = response.getStatusCode() == 0;
		List<MobilePreview> previews = null;
		if (isSuccess) {
			try {
				previews = jsonMapper.fromJson(
						response.getJsonData().toString(), PreviewsResp.class)
						.getPreviews();
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		}
		if (isSuccess && previews != null) {
			updatePreviewSessions(ChatSession.PageFlags.REMARK, previews);
		}
		String errMsg;
		if (response.getStatusCode() == -1004) {
			errMsg = context.getString(R.string.toast_load_chats_failed);
		} else {
			errMsg = response.getErrMsg();
		}
		notifyChanged(new ObserverResult(
				Integer.valueOf(3),
				new ApiResponse(response.getStatusCode(), errMsg, null)));
	}

	/**
	 * Same flow for group-application previews, stored under the GROUP_APPLICATION page and posted
	 * as event 3000.
	 */
	private void handleGroupApplicationPreviewsResult(
			final ApiRequest request, final JsonApiResponse response) {
		boolean isSuccess = response.getStatusCode() == 0;
		List<MobilePreview> previews = null;
		if (isSuccess) {
			try {
				previews = jsonMapper.fromJson(
						response.getJsonData().toString(), PreviewsResp.class)
						.getPreviews();
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		}
		if (isSuccess && previews != null) {
			updatePreviewSessions(ChatSession.PageFlags.GROUP_APPLICATION, previews);
		}
		String errMsg;
		if (response.getStatusCode() == -1004) {
			errMsg = context.getString(R.string.toast_load_chats_failed);
		} else {
			errMsg = response.getErrMsg();
		}
		notifyChanged(new ObserverResult(
				Integer.valueOf(3000),
				new ApiResponse(response.getStatusCode(), errMsg, null)));
	}

	/**
	 * Applies one preview to its session: sets the unread count and update time, creating the
	 * session if needed, and moves the knock or group-application aggregate by the change in
	 * unread count.
	 */
	private void updateSessionFromPreview(String chatId,
			MobileChatPreview preview, PushType pushType) {
		long lastUpdateTime;
		// A zero or negative order time falls back to now, so a new preview sorts to the top.
		if (preview.getOrderTime().getTime() > 0)
			lastUpdateTime = preview.getOrderTime().getTime();
		else
			lastUpdateTime = System.currentTimeMillis();
		ChatSession session = models.getSessionCache()
				.getSession(chatId);
		boolean isKnock = (pushType != null && pushType == PushType.NEARBY_KNOCK);
		boolean isGroupApplication = preview.getChat() instanceof MobileGroupApplicationChat;
		// With no existing session the whole unread count is the delta; with one, e.g. 2 cached
		// and 5 from the server, the delta is 3.
		long unreadDelta = preview.getUnreadMsgCount();
		saveChatDetails(preview.getChat(), null, null, false);
		if (session != null) {
			unreadDelta = preview.getUnreadMsgCount()
					- session.getUnreadCount();
			session.setLastUpdateTime(lastUpdateTime);
			session.setUnreadCount(preview.getUnreadMsgCount());
		} else {
			// A new session goes to the knock page for a nearby-knock push, the group-application
			// page for group-application chats, and the chat page otherwise.
			int pageFlag = ChatSession.PageFlags.CHAT;
			if (isKnock)
				pageFlag = ChatSession.PageFlags.NEARBY_KNOCK;
			else if (isGroupApplication)
				pageFlag = ChatSession.PageFlags.GROUP_APPLICATION;
			session = new ChatSession.Builder().setSessionId(chatId)
					.setType(ChatSession.ChatSessionType.CHAT)
					.setPageFlag(pageFlag)
					.setLastUpdateTime(lastUpdateTime)
					.setUnreadCount(preview.getUnreadMsgCount()).build();
		}
		models.getSessionCache().saveSession(session);

		// The knock aggregate is created with this preview's count if missing; otherwise the delta
		// is added, e.g. 4 unread plus a delta of 3 gives 7.
		if (isKnock) {
			ChatSession knockSession = models.getSessionCache()
					.getSession("local_session_id_knock");
			if (knockSession == null)
				knockSession = new ChatSession.Builder()
						.setSessionId("local_session_id_knock")
						.setType(ChatSession.ChatSessionType.KNOCK_AGGREGATE)
						.setPageFlag(ChatSession.PageFlags.CHAT)
						.setLastUpdateTime(lastUpdateTime)
						.setUnreadCount(preview.getUnreadMsgCount()).build();
			else {
				knockSession.setUnreadCount(unreadDelta
						+ knockSession.getUnreadCount());
				knockSession.setLastUpdateTime(lastUpdateTime);
			}
			models.getSessionCache().saveSession(knockSession);
		} else if (isGroupApplication) {
			ChatSession groupApplicationSession = models.getSessionCache()
					.getSession("local_session_id_group_application");
			// With no cached group-application aggregate the whole chat preview list is reloaded,
			// and that reply rebuilds the aggregate.
			if (groupApplicationSession == null)
				loadChatPreviews();
			else {
				groupApplicationSession.setUnreadCount(unreadDelta
						+ groupApplicationSession.getUnreadCount());
				groupApplicationSession.setLastUpdateTime(lastUpdateTime);
				models.getSessionCache()
						.saveSession(groupApplicationSession);
			}
		}
	}

	/**
	 * Merges a preview's messages into the cache, using the latest-messages list when present and
	 * otherwise only the last message; voices are prepared first.
	 */
	private void saveMessagesFromPreview(MobileChatPreview preview) {
		// The chat must be non-null whenever the preview carries messages, as its id is read
		// below.
		MobileChat chat = preview.getChat();
		if (!AppUtils.isCollectionEmpty(preview
				.getLatestMessages())) {
			List<ChatMessage> newMessages = convertMessages(
					preview.getLatestMessages(), chat);
			processVoiceMessages(chat.getChatId(), newMessages);

			// hasMore is the inverse of allData, so a partial latest-messages list leaves the
			// cache expecting older messages.
			models.getMessageCache().mergeMessages(
					chat.getChatId(), newMessages, !preview.isAllData());
		} else {
			if (preview.getLastMessage() != null) {
				ChatMessage chatMessage = convertMessage(
						preview.getLastMessage(), chat);
				if (chatMessage == null)
					return;
				List<ChatMessage> newMessages = new ArrayList<ChatMessage>();
				newMessages.add(chatMessage);
				processVoiceMessages(chat.getChatId(), newMessages);
				// With only one message, older history is expected exactly when the cache held no
				// message id for this chat before.
				boolean hasMore = (models.getMessageCache()
						.getLastMsgId(chat.getChatId())) == null;
				models.getMessageCache().mergeMessages(
						chat.getChatId(), newMessages, hasMore);
			}
		}
	}

	/**
	 * There are three cases. If this chat is open, only event 10 is posted and nothing is loaded.
	 * If the app is in the foreground and the push has a chat type, an intent and notification are
	 * built unless one already exists for the chat. Otherwise the load runs with no notification, so
	 * the handlers fall back to notifyNewMessage on success.
	 */
	public void showPushNotification(final PushType pushType,
			final String chatId, final String msgAlert,
			final ChatType pushChatType, boolean isNotify, final String trackId) {
		// The push report manager is used only to record the report for trackId in the foreground
		// branch.
		PushReportManager push = AppModels.getInstance().getPushManager();
		if (isChatInForeground(chatId))
			notifyMessageReceived(chatId);
		else if (MainApplication.isInForeground() && pushChatType != null) {

			// In the foreground, a chat whose group notification is off is ignored entirely: no
			// notification and no load.
			if (chatNotifier.isGroupNotificationOff(chatId))
				return;

			// The created chat object carries only its type and id, enough for the activity intent
			// builders.
			ChatBase base = createChatBase(chatId, pushChatType);
			Intent notifyIntent = null;
			if (base instanceof SingleChatBase)
				notifyIntent = SingleChatActivity.createIntent(context,
						(SingleChatBase) base, false, true);
			else if (base instanceof GroupChat)
				notifyIntent = GroupChatActivity.createIntent(context, chatId);
			else if (base instanceof GroupApplicationChat)
				notifyIntent = GroupApplicationChatActivity.createIntent(
						context, (GroupApplicationChat) base, false);
			notifyIntent.setAction(String.valueOf(System.currentTimeMillis()));
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The same truncated time is both the notification id and the intent extra, so the
			// chat screen can refer to the notification it was opened from.
			int notificationId = (int) System.currentTimeMillis();
			notifyIntent.putExtra("notificationId", notificationId);
			notifyIntent.putExtra("pushTypeName", pushType.name());
			notifyIntent.putExtra("trackId", trackId);
			push.recordReport(trackId, true);

			PushNotification notification = null;
			// With isNotify false no PushNotification is built, so the load handlers fall back to
			// alertChat on success.
			if (isNotify) {
				notification = new PushNotification(msgAlert, notificationId,
						chatId, pushType, notifyIntent);
			}

			loadPreviewForPush(notification, chatId, pushType);
		} else {
			// Covers the app in the background and a push without a chat type; data is loaded but
			// no notification is prepared here.
			loadPreviewForPush(null, chatId, pushType);
		}
	}

	/**
	 * Called when the app reports going to the background; for each chat-page session with an id
	 * whose group notification is off, it loads the preview with no notification.
	 */
	private void showPendingNotifications() {
		List<ChatSession> chatSessions = models.getSessionCache()
				.getSessionsByFlag(ChatSession.PageFlags.CHAT);
		for (ChatSession chatSession : chatSessions) {
			if (StringUtils.isNotEmpty(chatSession.getSessionId())) {
				if (chatNotifier.isGroupNotificationOff(chatSession.getSessionId()))
					loadPreviewForPush(null, chatSession.getSessionId(), null);
			}
		}
	}

	public void setCurrentChatId(String currentChatId) {
		this.currentChatId = currentChatId;
	}

	public String getCurrentChatId() {
		return currentChatId;
	}

	/**
	 * StringUtils.equals treats two nulls as equal, so a null chat id counts as in the foreground
	 * when no chat is open.
	 */
	public boolean isChatInForeground(String chatId) {
		return StringUtils.equals(chatId, getCurrentChatId());
	}

	/**
	 * Each listed ChatType maps to a new, empty object of the matching chat class with only the
	 * chat id set.
	 */
	private ChatBase createChatBase(final String chatId,
			final ChatType pushChatType) {
		ChatBase base = null;
		if (pushChatType == ChatType.SECRET) {
			base = new SecretSingleChat();
		} else if (pushChatType == ChatType.ANONYMOUS_LETTER) {
			base = new AnonymousLetterSingleChat();
		} else if (pushChatType == ChatType.GROUP_SINGLE) {
			base = new GroupSingleChat();
		} else if (pushChatType == ChatType.GROUP) {
			base = new GroupChat();
		} else if (pushChatType == ChatType.NEARBY) {
			base = new NearbySingleChat();
		} else if (pushChatType == ChatType.FRIEND_REG) {
			base = new FriendRegSingleChat();
		} else if (pushChatType == ChatType.FRIEND_IMPRESSION) {
			base = new FriendImpressionSingleChat();
		} else if (pushChatType == ChatType.GROUP_APPLICATION) {
			base = new GroupApplicationChat();
		}

		base.setChatId(chatId);
		return base;
	}

	/**
	 * Event 10 tells the open chat screen that chatId has a new message, without loading anything
	 * here.
	 */
	private void notifyMessageReceived(String chatId) {
		notifyChanged(new ObserverResult(
				Integer.valueOf(10), new ApiResponse(0, null,
						chatId)));
	}

	/**
	 * Restarts a single chat's countdown and clears its unread count when the last cached message
	 * came from the login user and the chat has a session; event 11 is posted in every case.
	 */
	public void resetChatTimer(String chatId) {
		ChatSession session = models.getSessionCache()
				.getSession(chatId);
		ChatBase chatBase = models.getChatBaseCache().getBase(chatId);
		ChatMessage lastMessage = models.getMessageCache()
				.getLastMessage(chatId);

		if (chatBase != null && session != null && chatBase instanceof SingleChatBase
				&& lastMessage != null && lastMessage.isFromLoginUser()) {
			SingleChatBase base = (SingleChatBase) chatBase;
			// Remaining time is reset to the full total, and the calculation time to now, so the
			// countdown starts over.
			base.setRemainTimeInMs(base.getTotalTimeInMs());
			base.setLastCalRemainTimeInMs(System.currentTimeMillis());
			models.getSessionCache().setUnreadCount(session.getSessionId(), 0L);

			refreshUnreadBadge();
		}

		notifyChanged(new ObserverResult(
				Integer.valueOf(11), new ApiResponse(0, null,
						chatId)));
	}

	/**
	 * Event 8 carries the chat id and member count as an Object array in that order.
	 */
	public void notifyReceivedSummons(String cid, int memberCount) {
		notifyChanged(new ObserverResult(
				Integer.valueOf(8), new ApiResponse(0, null,
						new Object[] { cid, memberCount })));
	}

	/**
	 * Sets the like count on the first cached message with that id, posts event 12 with chat id,
	 * message id and count, then asks for the chat's new like count, which is only sent when that
	 * chat is open.
	 */
	public void updateLikeCount(String cid, String mid, long likeCount) {
		for (ChatMessage m : models.getMessageCache().getMessages(cid)) {
			if (m.getMsgId() != null && m.getMsgId().equals(mid)) {
				m.setLikedCount(likeCount);
				models.getMessageCache().updateMessage(m);
				break;
			}
		}
		notifyChanged(new ObserverResult(
				Integer.valueOf(12), new ApiResponse(0, null,
						new Object[] { cid, mid, likeCount })));
		requestLikeCount(cid);
	}

	/**
	 * The chat id is also put in the body because handleSendSummonsResult reads it from there
	 * rather than from the params.
	 */
	public void sendSummonsRequest(String chatId, String summonsListString,
			String localId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chatId", chatId);
		params.put("content", summonsListString);
		params.put("localId", localId);
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("chatId", chatId);
		network.send(new ApiRequest(HttpMethod.POST, "chat/summons",
				"chat/summons", params, body));
	}

	/**
	 * Builds sessions for one page in preview order. Previews with no order time get a time one
	 * millisecond below the one before, so they keep the server order: order times 5000, 0, 0 give
	 * 5000, 4999 and 4998. Sessions of a knock aggregate follow it directly under the knock page,
	 * and their counter starts again from now.
	 */
	private List<ChatSession> buildSessions(int pageFlag,
			List<? extends MobilePreview> previews) {
		List<ChatSession> sessions = new ArrayList<ChatSession>();
		long lastUpdateTime = System.currentTimeMillis();
		for (MobilePreview preview : previews) {
			if (preview.getOrderTime().getTime() > 0)
				lastUpdateTime = preview.getOrderTime().getTime();
			else
				lastUpdateTime--;
			ChatSession session = buildSession(pageFlag, lastUpdateTime, preview);
			sessions.add(session);
			if (preview instanceof MobileKnockAggregatePreview) {
				List<MobileChatPreview> knockPreviews = ((MobileKnockAggregatePreview) preview)
						.getKnockPreviews();
				if (knockPreviews != null)
					sessions.addAll(buildSessions(ChatSession.PageFlags.NEARBY_KNOCK,
							knockPreviews));
			}
		}
		return sessions;
	}

	/**
	 * Aggregates and system notifications get fixed local session ids; a chat preview uses its
	 * chat id. A system notification preview also stores its latest notification as a side effect.
	 */
	private ChatSession buildSession(int pageFlag, long lastUpdateTime,
			MobilePreview preview) {
		ChatSession.Builder builder = new ChatSession.Builder();
		builder.setPageFlag(pageFlag)
				.setLastUpdateTime(lastUpdateTime)
				.setUnreadCount(preview.getUnreadMsgCount());
		if (preview instanceof MobileSysNotificationPreview) {
			builder.setSessionId("local_session_id_sys").setType(ChatSession.ChatSessionType.SYS_NOTIFICATION);
			models.getSysNotificationCache().saveNotification(
					SysNotification
							.parseMobileSysNotification(((MobileSysNotificationPreview) preview)
									.getLastSysNotification()));
		} else if (preview instanceof MobileChatPreview) {
			builder.setSessionId(((MobileChatPreview) preview).getChat()
					.getChatId()).setType(ChatSession.ChatSessionType.CHAT);
		} else if (preview instanceof MobileKnockAggregatePreview) {
			builder.setSessionId("local_session_id_knock").setType(ChatSession.ChatSessionType.KNOCK_AGGREGATE);
		} else if (preview instanceof MobileGroupApplicationAggregatePreview) {
			builder.setSessionId("local_session_id_group_application")
					.setType(ChatSession.ChatSessionType.GROUP_APPLICATION_AGGREGATE);
		}
		return builder.build();
	}

	/**
	 * Gathers chat objects from chat previews and, recursively, from the previews inside knock
	 * aggregates; other preview kinds contribute nothing.
	 */
	private List<ChatBase> collectChatBases(
			List<? extends MobilePreview> previews) {
		List<ChatBase> bases = new ArrayList<ChatBase>();
		if (AppUtils.isCollectionEmpty(previews))
			return bases;

		for (MobilePreview preview : previews) {
			if (preview instanceof MobileChatPreview) {
				bases.addAll(collectChatBasesFor(((MobileChatPreview) preview)
						.getChat()));
			} else if (preview instanceof MobileKnockAggregatePreview) {
				bases.addAll(collectChatBases(((MobileKnockAggregatePreview) preview)
						.getKnockPreviews()));
			}
		}

		return bases;
	}

	/**
	 * A group single chat also yields its parent group chat, recursively, so both end up in the
	 * chat base cache.
	 */
	private List<ChatBase> collectChatBasesFor(MobileChat chat) {
		List<ChatBase> bases = new ArrayList<ChatBase>();
		if (chat == null)
			return bases;

		bases.add(chatConverter.mapperFor(chat).toChat(chat));

		if (chat instanceof MobileGroupSingleChat)
			bases.addAll(collectChatBasesFor(((MobileGroupSingleChat) chat)
					.getGroupChat()));

		return bases;
	}

	/**
	 * Stores the chat and any parent chats, then reads the cached base back to attach the login
	 * user and, for group chats, the owner and member-ban flag. The ban flag is only written when
	 * an owner is given.
	 */
	private void saveChatDetails(MobileChat chat, MobileScopedUser loginUser,
			MobileScopedUser groupOwner, boolean hasNewChatMemberBan) {
		if (chat == null)
			return;

		models.getChatBaseCache().saveBases(collectChatBasesFor(chat));
		ChatBase chatBase = models.getChatBaseCache().getBase(chat.getChatId());

		if (loginUser != null && chatBase != null) {
			chatBase.setLoginUserId(loginUser.getId());
			chatBase.setLoginUserAvatar(loginUser.getAvatar());
		}

		if (groupOwner != null && chatBase instanceof GroupChat) {
			GroupChat groupChat = (GroupChat) chatBase;
			groupChat.setGroupOwnerAvatar(groupOwner.getAvatar());
			groupChat.setGroupOwnerId(groupOwner.getId());
			groupChat.setHasNewChatMemberBan(hasNewChatMemberBan);
		}

		// The base is saved again so the login user and owner fields set above are kept in the
		// cache.
		models.getChatBaseCache().saveBase(chatBase);
	}

	private void saveChatBases(List<? extends MobilePreview> previews) {
		if (AppUtils.isCollectionEmpty(previews))
			return;

		models.getChatBaseCache().saveBases(collectChatBases(previews));
	}

	/**
	 * Saves system notifications and chat preview messages, descending into knock aggregates in
	 * the same way as collectChatBases.
	 */
	private void savePreviewMessages(List<? extends MobilePreview> previews) {
		if (AppUtils.isCollectionEmpty(previews))
			return;

		for (MobilePreview preview : previews) {
			if (preview instanceof MobileSysNotificationPreview) {
				models.getSysNotificationCache().saveNotification(
						SysNotification
								.parseMobileSysNotification(((MobileSysNotificationPreview) preview)
										.getLastSysNotification()));
			} else if (preview instanceof MobileChatPreview) {
				saveMessagesFromPreview((MobileChatPreview) preview);
			} else if (preview instanceof MobileKnockAggregatePreview) {
				savePreviewMessages(((MobileKnockAggregatePreview) preview)
						.getKnockPreviews());
			}
		}
	}

	/**
	 * Replaces a page's sessions with those built from the previews and stores their chats and
	 * messages. Returns true if any session that notifies is new or has a different unread count
	 * than the cached one. It also updates the stored set of non-notifying group chats and the
	 * saved unread count.
	 */
	private boolean updatePreviewSessions(int pageFlag,
			List<MobilePreview> previews) {
		boolean isNew = false;
		boolean updateGroupSession = false;
		SessionCache sessionCache = models.getSessionCache();
		Set<String> groupChatNotifications = keyValueStore.getUserValue(
				new TypeReference<Set<String>>() {
				}, "group_chat_notification", null);
		if (groupChatNotifications == null)
			groupChatNotifications = new HashSet<String>();
		// Sessions are built and compared before setSessionsForFlag replaces the page, since the
		// comparison needs the old sessions.
		List<ChatSession> sessions = buildSessions(pageFlag, previews);
		for (ChatSession session : sessions) {
			ChatSession oldSession = sessionCache.getSession(session
					.getSessionId());
			// Chat bases are read before saveChatBases stores this batch, so a chat not yet cached
			// counts as notifying (a null base is not a GroupChat).
			if (!shouldNotifyBase(models.getChatBaseCache()
					.getBase(session.getSessionId())))
				groupChatNotifications.add(session.getSessionId());
			else if (oldSession == null
					|| oldSession.getUnreadCount() != session.getUnreadCount())
				isNew = true;
			if (session.getType() == ChatSession.ChatSessionType.GROUP_APPLICATION_AGGREGATE)
				updateGroupSession = true;
		}
		// Chats are saved before messages so the messages of each preview find their chat already
		// cached.
		saveChatBases(previews);
		savePreviewMessages(previews);

		sessionCache.setSessionsForFlag(pageFlag, sessions);
		keyValueStore.saveUserValue(groupChatNotifications,
				"group_chat_notification");
		AppUtils.saveUnreadChatCount(keyValueStore, countUnreadMessages());
		// When the batch includes a group-application aggregate but no group-application sessions
		// are cached, the group-application previews are requested.
		if (updateGroupSession
				&& AppUtils.isCollectionEmpty(sessionCache
						.getSessionsByFlag(ChatSession.PageFlags.GROUP_APPLICATION))
				&& AppUtils.isCollectionEmpty(models.getSessionCache()
						.getSessionsByFlag(ChatSession.PageFlags.GROUP_APPLICATION)))
			loadGroupApplicationPreviews();
		return isNew;
	}

	/**
	 * Only a group chat whose notify flag is explicitly false is silenced; a null flag and every
	 * other chat type notify.
	 */
	public boolean shouldNotifyChat(MobileChat chat) {
		return !(chat instanceof MobileGroupChat)
				|| !BooleanUtils
						.isFalse(((MobileGroupChat) chat).getNotifyNewMessage());
	}

	public boolean shouldNotifyChatId(String chatId) {
		return shouldNotifyBase(models.getChatBaseCache().getBase(chatId));
	}

	/**
	 * Same rule for cached chat objects; a null base is not a GroupChat, so it notifies.
	 */
	public boolean shouldNotifyBase(ChatBase chatBase) {
		return !(chatBase instanceof GroupChat)
				|| !BooleanUtils.isFalse(((GroupChat) chatBase)
						.getNotifyNewMessage());
	}

	/**
	 * Sums unread counts of chat-page sessions that notify, ignoring zero or negative counts:
	 * counts 3, 0 and 2 on a silenced group give 3.
	 */
	public int countUnreadMessages() {
		int count = 0;
		for (ChatSession chatSession : models.getSessionCache()
				.getSessionsByFlag(ChatSession.PageFlags.CHAT))
			count += shouldNotifyBase(models.getChatBaseCache().getBase(
					chatSession.getSessionId()))
					&& chatSession.getUnreadCount() > 0 ? chatSession
					.getUnreadCount() : 0;
		return count;
	}

	public long getUnreadCount(String chatId) {
		ChatSession chatSession = models.getSessionCache()
				.getSession(chatId);
		return chatSession != null ? chatSession.getUnreadCount() : 0;
	}

	/**
	 * Unlike countUnreadMessages this counts silenced group chats too, so it can be true while the
	 * badge count is 0.
	 */
	public boolean hasUnreadSessions() {
		boolean hasUnreadSessions = false;
		for (ChatSession chatSession : models.getSessionCache()
				.getSessionsByFlag(ChatSession.PageFlags.CHAT)) {
			if (chatSession.getUnreadCount() > 0) {
				hasUnreadSessions = true;
				break;
			}
		}
		return hasUnreadSessions;
	}

	/**
	 * Maps chat id to the cached read-up-to id, for chat-type sessions on the chat page whose chat
	 * has one.
	 */
	public Map<String, String> getMaxAsReadIds() {
		Map<String, String> maxAsReadIds = new HashMap<String, String>();
		for (ChatSession chatSession : models.getSessionCache()
				.getSessionsByFlag(ChatSession.PageFlags.CHAT)) {
			if (chatSession.getType() == ChatSession.ChatSessionType.CHAT) {
				ChatBase chatBase = models.getChatBaseCache().getBase(
						chatSession.getSessionId());
				if (chatBase != null && chatBase.getMaxAsReadId() != null)
					maxAsReadIds.put(chatSession.getSessionId(),
							chatBase.getMaxAsReadId());
			}
		}
		return maxAsReadIds;
	}

	public void sendInputting(String chatId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chatId", chatId);
		network.send(new ApiRequest(HttpMethod.POST, "chat/inputting",
				"chat/inputting", params, null));
	}

	public void postInputtingEvent(String chatId) {
		notifyChanged(new ObserverResult(
				Integer.valueOf(1), new ApiResponse(0, null,
						chatId)));
	}

	/**
	 * Messages the login user sent count as read; others depend on the read-voice record in the
	 * message cache.
	 */
	public boolean isVoiceRead(ChatMessage message) {
		return message.isFromLoginUser()
				|| models.getMessageCache()
						.hasReadVoice(message.getMsgId());
	}

	public void updateChatTime(String chatId, long time) {
		models.getSessionCache().setLastUpdateTime(chatId, time, true);
	}

	public void clearUnread(String chatId) {
		models.getSessionCache().setUnreadCount(chatId, 0L);
	}

	/**
	 * Applies only to single chats: the remaining time is set to 0 with the calculation time set
	 * to now, the base saved and the chat's cached messages cleared.
	 */
	public void setRemainTime(String chatId, long newRemainTimeInMs) {
		ChatBase chatBase = models.getChatBaseCache().getBase(chatId);
		if (chatBase instanceof SingleChatBase) {
			((SingleChatBase) chatBase)
					.setLastCalRemainTimeInMs(System.currentTimeMillis());
			((SingleChatBase) chatBase).setRemainTimeInMs(0L);
			models.getChatBaseCache().saveBase(chatBase);
			models.getMessageCache().clearMessages(chatId);
		}
	}

	/**
	 * Saves the chat and makes sure it has a session with zero unread, then trims its cached
	 * messages to 100. A group chat not in the joined or force-joined state is saved but gets no
	 * session.
	 */
	public void saveChatSession(ChatBase chatBase) {
		if (chatBase != null && chatBase.getChatId() != null) {
			models.getChatBaseCache().saveBase(chatBase);
			if (chatBase instanceof GroupChat) {
				GroupChat groupChat = (GroupChat) chatBase;
				if (GroupMemberStatus.JOINED != groupChat.getStatus()
						&& GroupMemberStatus.FORCE_JOINED != groupChat
								.getStatus()) {
					return;
				}
			}
			ChatSession session = models.getSessionCache()
					.getSession(chatBase.getChatId());
			if (session == null) {
				ChatMessage lastMessage = models.getMessageCache()
						.getLastMessage(chatBase.getChatId());
				// A new session takes the time of the last cached message, or now when there is
				// none, so it sorts by its latest activity.
				long createTime = lastMessage != null ? lastMessage.getTime() : System.currentTimeMillis();
				session = new ChatSession();
				session.setSessionId(chatBase.getChatId());
				session.setType(ChatSession.ChatSessionType.CHAT);
				session.setLastUpdateTime(createTime);
				// Nearby chats go to the knock page and group-application chats to their page;
				// other chats keep the page flag a new ChatSession starts with.
				if (chatBase instanceof NearbySingleChat) {
					session.setPageFlag(ChatSession.PageFlags.NEARBY_KNOCK);
				} else if (chatBase instanceof GroupApplicationChat) {
					session.setPageFlag(ChatSession.PageFlags.GROUP_APPLICATION);
				}
			}
			models.getSessionCache().saveSession(session);
			models.getSessionCache().setUnreadCount(session.getSessionId(),
					0L);
			models.getMessageCache()
					.trimMessages(chatBase.getChatId(),
							100);
		}
	}

	/**
	 * Moves every message whose status is not normal, such as sending or failed, to the end of the
	 * list in its original order: N1, F1, N2, S1 becomes N1, N2, F1, S1.
	 */
	public List<ChatMessage> sortMessagesByStatus(String chatId) {
		List<ChatMessage> conversation = models
				.getMessageCache().getMessages(
						chatId);
		List<ChatMessage> unsentMessages = new ArrayList<ChatMessage>();
		Iterator<ChatMessage> iterator = conversation.iterator();
		while (iterator.hasNext()) {
			ChatMessage cm = iterator.next();
			if (cm.getStatus() != ChatMessage.STATUS_NORMAL) {
				iterator.remove();
				unsentMessages.add(cm);
			}
		}
		conversation.addAll(unsentMessages);
		return conversation;
	}

	/**
	 * Walks back from the newest message and returns the first one worth showing as the last
	 * message; member, banned-member and retracted notices are skipped, and system messages count
	 * only in friend-registration chats. Returns null for a null id, an empty list or no match.
	 */
	public ChatMessage findLastVisibleMessage(String chatId) {
		if (chatId == null)
			return null;

		List<ChatMessage> messages = models.getMessageCache().getMessages(
				chatId);

		if (AppUtils.isCollectionEmpty(messages))
			return null;

		for (int i = messages.size() - 1; i >= 0; i--) {
			ChatMessage message = messages.get(i);
			if (message.getType() != ChatMessage.Type.GROUP_MEMBER
					&& message.getType() != ChatMessage.Type.GROUP_BANNED_MEMBER
					&& message.getType() != ChatMessage.Type.SYS_RETRACTED
					&& (message.getType() != ChatMessage.Type.SYSTEM || models.getChatBaseCache()
							.getBase(chatId) instanceof FriendRegSingleChat))
				return message;
		}

		return null;
	}

	public ChatMessage createTextMessage(String chatId, ScopedUser scopeUser,
			String content) {
		ChatMessage message = new ChatMessage();
		message.setChatId(chatId);
		if (scopeUser != null)
			message.setUser(scopeUser);
		// The local id is the creation time in milliseconds as text; the send reply's handler
		// finds this message again through the request body, not by this id.
		message.setLocalId(System.currentTimeMillis() + "");
		message.setFromLoginUser(true);
		message.setTime(System.currentTimeMillis());
		ChatMsgText text = new ChatMsgText();
		// Content is stored in the emoticon id form produced by EmoticonHelper, and fillSendParams
		// sends it in that form.
		text.setContent(EmoticonHelper.toFormattedIds(content));
		message.setChatMsgItem(text);
		return message;
	}

	/**
	 * transientImage true creates a transient image; otherwise a regular one.
	 */
	public ChatMessage createImageMessage(String chatId, ScopedUser scopeUser,
			String path, boolean transientImage) {
		ChatMessage message = ChatMessage.genDefaultInstance(chatId,
				scopeUser, true);
		ChatMsgImgBase chatImgMsgItem = null;
		// The EXIF orientation is read from the file once here and stored on either kind of image
		// item.
		int orientation = ImageUtils.getExifOrientation(path);
		if (transientImage) {
			ChatMsgTransientImg msgImg = new ChatMsgTransientImg();
			msgImg.setLocalPath(path);
			msgImg.setImageExifOrientation(orientation);
			chatImgMsgItem = msgImg;
		} else {
			ChatMsgImg msgImg = new ChatMsgImg();
			msgImg.setLocalPath(path);
			msgImg.setImageExifOrientation(orientation);
			chatImgMsgItem = msgImg;
		}
		message.setChatMsgItem(chatImgMsgItem);
		return message;
	}

	public ChatMessage createVoiceMessage(String chatId, String senderId,
			long duration, String origPath, VoiceAudition audition) {
		ChatMessage message = new ChatMessage();
		message.setTime(System.currentTimeMillis());
		message.setChatId(chatId);
		message.setFromLoginUser(true);
		message.setLocalId(Long.toString(System.currentTimeMillis()));
		ChatMsgVoice voiceItem = new ChatMsgVoice();
		voiceItem.setDuration(duration);
		// Only the file name is kept; fillSendParams rebuilds the full path under
		// VoicePaths.getVoiceDir(), so the recording is expected in that directory.
		voiceItem.setLocalPath(new File(origPath).getName());
		voiceItem.setVoiceAudition(audition);
		message.setChatMsgItem(voiceItem);
		return message;
	}

	/**
	 * Sends nothing if the chat is not in the chat base cache. For group chats the sender role
	 * comes from the group chat handler, falling back to owner or anonymous user, and a
	 * group-owner role stamps the owner's id and avatar on the message.
	 */
	public void sendMessage(String chatId, ChatMessage message) {
		ChatBase chatBase = models.getChatBaseCache().getBase(chatId);
		if (chatBase != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("chatId", chatId);
			if (chatBase instanceof GroupChat) {
				GroupChat groupChat = (GroupChat) chatBase;
				MemberRole role = HandlerRegistry.getInstance().getGroupChatHandler()
						.getSenderRole(groupChat.getChatId());
				if (role == null) {
					if (groupChat.isOwner())
						role = MemberRole.GROUP_OWNER;
					else
						role = MemberRole.ANONYMOUS_USER;
				}
				params.put("senderRole", role.name());
				if (role == MemberRole.GROUP_OWNER) {
					message.setUser(new ScopedUser(groupChat.getGroupOwnerId(),
							groupChat.getGroupOwnerAvatar(), null, false));
				}
			}
			fillSendParams(params, message);
		}
	}

	/**
	 * Fills the request params for the message kind, marks the message as sending, adds it to the
	 * message cache and posts it. The body carries the message so handleSendMessageResult can
	 * update the same object.
	 */
	public void fillSendParams(Map<String, Object> params, ChatMessage message) {
		params.put("localId", message.getLocalId());
		HttpMethod method = HttpMethod.POST;
		if (message.isText()) {
			params.put("content", ((ChatMsgText) message.getChatMsgItem())
					.getContent());
		} else if (message.isImage() || message.isTransientImage()) {
			// If compression throws, the trace is printed and a null picture is put into the
			// params.
			File alteredPicture = null;
			try {
				String imagePath = message.isImage() ? ((ChatMsgImg) message
						.getChatMsgItem()).getLocalPath()
						: ((ChatMsgTransientImg) message.getChatMsgItem())
								.getLocalPath();
				alteredPicture = ImageUtils.getCompressedImageFile(context,
						imagePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("picture", alteredPicture);
			params.put("transient", message.isTransientImage());
			// Images and voices go as multipart uploads; every other kind is a plain POST.
			method = HttpMethod.MULTIPART_POST;
		} else if (message.isSecret()) {
			params.put("secretId",
					((ChatMsgSecret) message.getChatMsgItem()).getSecretId());
			params.put("chatId", message.getChatId());
		} else if (message.isGroupChat()) {
			params.put("sharedGroupChatId", ((ChatMsgGroupChat) message
					.getChatMsgItem()).getChatId());
			params.put("chatId", message.getChatId());
			params.put("content", "");
			params.put("localId2", message.getLocalId());
		} else if (message.isVoice()) {
			ChatMsgVoice msgVoice = ((ChatMsgVoice) message.getChatMsgItem());
			String origPath = VoicePaths.getVoiceDir()
					+ msgVoice.getLocalPath();
			// The recording is converted at its path in the voice directory before that file is
			// attached.
			AmrConverter.convert(origPath);
			params.put("voice", new File(origPath));
			// The duration is passed through AppUtils.toCeilSeconds and multiplied by 1000, so it
			// is sent in milliseconds on a whole-second scale.
			params.put("duration",
					(AppUtils.toCeilSeconds(msgVoice.getDuration()) * 1000L));
			params.put("changedType", msgVoice.getVoiceAudition().name()
					.toLowerCase());
			method = HttpMethod.MULTIPART_POST;
		}
		// Status is set before the message enters the cache, so the message is shown as sending
		// until the reply arrives.
		message.setStatus(ChatMessage.STATUS_SENDING);
		models.getMessageCache()
				.addMessage(message);
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("chatMessage", message);
		network.send(new ApiRequest(method, "chat/message", "chat/message", params,
				body));
	}

	public void loadSingleChatMessages(Map<String, Object> params) {
		Map<String, Object> body = new HashMap<String, Object>();
		// 1000 is the event code handleSingleChatMessages posts its result under.
		body.put("event", 1000);
		network.send(new ApiRequest(HttpMethod.GET, "chat/messages",
				"loadSingleChatMessage", params, body));
	}

	public void loadChatPreviews() {
		requestChatPreviews(false, new HashMap<String, Object>(), ChatSession.PageFlags.CHAT);
	}

	public void loadRemarkPreviews() {
		requestChatPreviews(false, new HashMap<String, Object>(), ChatSession.PageFlags.REMARK);
	}

	public void loadChatForPush(PushNotification notification, String chatId) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("pushNotification", notification);
		body.put("chatId", chatId);
		requestChatPreviews(true, body, ChatSession.PageFlags.CHAT);
	}

	public void loadPreviewForPush(PushNotification notification,
			String chatId, PushType pushType) {
		// With no sessions cached at all the whole preview list is loaded; a chat with a session
		// fetches its new messages, in preview mode when it is not open; an unknown chat loads
		// just its preview.
		if (models.getSessionCache().isEmpty())
			loadChatForPush(notification, chatId);
		else {
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("pushNotification", notification);
			body.put("chatId", chatId);
			body.put("pushType", pushType);
			if (models.getSessionCache()
					.getSession(chatId) != null)
				loadNewMessages(chatId, !isChatInForeground(chatId), body);
			else {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("chatId", chatId);
				network.send(new ApiRequest(HttpMethod.GET, "chat/preview",
						"chat/preview", params, body));
			}
		}
	}

	/**
	 * Flag 2 uses the remark URL and flag 4 the group-application URL; any other value uses page
	 * flag 1. Only chat sessions (type 0) with a cached latest id are sent. Each list is sent as
	 * one comma-joined string.
	 */
	private void requestChatPreviews(boolean isFromPush,
			Map<String, Object> body, int pageFlag) {
		// Only chat-type sessions with a cached latest message id are sent, and each list is one
		// comma-joined string.
		Map<String, Object> params = new HashMap<String, Object>();
		List<ChatSession> chatSessions = null;
		String url = "chat/previews";
		switch (pageFlag) {
		case ChatSession.PageFlags.REMARK:
			chatSessions = models.getSessionCache()
					.getSessionsByFlag(ChatSession.PageFlags.REMARK);
			url = "chat/remark-previews";
			break;
		case ChatSession.PageFlags.GROUP_APPLICATION:
			chatSessions = models.getSessionCache()
					.getSessionsByFlag(ChatSession.PageFlags.GROUP_APPLICATION);
			url = "chat/group/application/previews";
			break;
		default:
			chatSessions = models.getSessionCache()
					.getSessionsByFlag(ChatSession.PageFlags.CHAT);
			break;
		}
		List<String> cidList = new ArrayList<String>();
		List<String> minMsgIdList = new ArrayList<String>();
		List<String> maxAsReadMsgList = new ArrayList<String>();
		for (ChatSession session : chatSessions) {
			if (session.getType() == ChatSession.ChatSessionType.CHAT) {
				String minMsgId = models.getMessageCache()
						.getLastMsgId(session.getSessionId());
				if (StringUtils.isNotBlank(minMsgId)) {
					ChatBase chatBase = models.getChatBaseCache().getBase(
							session.getSessionId());
					// With chats A (read id rA), B (none) and C (read id rC): A goes in at 0, B at
					// 1, then C at index 1, giving chat ids A,C,B, min ids mA,mC,mB and read ids
					// rA,rC.
					int at = cidList.size();
					// Chats with a read id go first, so the shorter read-id list pairs with them by index.
					if (chatBase != null && chatBase.getMaxAsReadId() != null) {
						at = maxAsReadMsgList.size();
						maxAsReadMsgList.add(chatBase.getMaxAsReadId());
					}
					cidList.add(at, session.getSessionId());
					minMsgIdList.add(at, minMsgId);
				}
			}
		}
		params.put("chatIds[]", StringUtils.join(cidList, ","));
		params.put("minMsgIds[]", StringUtils.join(minMsgIdList, ","));
		params.put("maxAsReadMsgIds[]",
				StringUtils.join(maxAsReadMsgList, ","));

		// handlePreviewsResult reads this flag to tell a push-driven load from a list refresh.
		body.put("loadChatFromPush", isFromPush);
		network.send(new ApiRequest(HttpMethod.POST, url, url, params, body));
	}

	public void loadGroupApplicationPreviews() {
		requestChatPreviews(false, new HashMap<String, Object>(), ChatSession.PageFlags.GROUP_APPLICATION);
	}

	public void loadGroupApplicationMessages(Map<String, Object> params) {
		Map<String, Object> body = new HashMap<String, Object>();
		// 3001 is the event code handleGroupApplicationMessages posts its result under.
		body.put("event", 3001);
		network.send(new ApiRequest(HttpMethod.GET, "chat/messages",
				"loadGroupApplicationChatMessage", params, body));
	}

	/**
	 * Toggles the like locally before asking the server; only user messages can be liked. A
	 * message with 4 likes not liked by the user becomes 5 and liked, and the like URL is used;
	 * toggling again gives 4 and the unlike URL.
	 */
	public void toggleLike(ChatMessage chatMessage) {
		if (chatMessage.isUserMessage()) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("mid", chatMessage.getMsgId());
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("chatMessage", chatMessage);
			boolean hasLiked = !chatMessage.isLikedByCurUser();
			long likedCount = chatMessage.getLikedCount();
			chatMessage
					.setLikedCount(hasLiked ? likedCount + 1 : likedCount - 1);
			chatMessage.setLikedByCurUser(hasLiked);
			models.getMessageCache()
					.updateMessage(chatMessage);
			String url = hasLiked ? "chat/message/like"
					: "chat/message/unlike";
			network.send(new ApiRequest(HttpMethod.POST, url, url, params,
					body));
		}
	}

	public void requestLikeCount(String chatId) {
		// The request is only sent while that chat is open.
		if (isChatInForeground(chatId)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("cid", chatId);
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("chatId", chatId);
			network.send(new ApiRequest(HttpMethod.GET,
					"chat/message/new_like_count",
					"chat/message/new_like_count", params, body));
		}
	}

	/**
	 * Posts event 13 with the chat id and new like count; a parse error posts null data and a
	 * server error posts no data.
	 */
	private void handleLikeCount(ApiRequest request, JsonApiResponse response) {
		Map<String, Object> body = (Map<String, Object>) request.getBody();
		String chatId = (String) body.get("chatId");
		ApiResponse result = new ApiResponse(response.getStatusCode(),
				response.getErrMsg());
		if (response.getStatusCode() == 0)
			try {
				NewLikeCountResp newLikeCountResp = jsonMapper.fromJson(
						response.getJsonData().toString(),
						NewLikeCountResp.class);
				result.setData(new Object[] { chatId,
						newLikeCountResp.getNewLikeCount() });
			} catch (ApiServerException e) {
				logger.error("parse data err");
				result.setData(null);
			}
		notifyChanged(new ObserverResult(Integer.valueOf(13),
				result));
	}

	private void requestMessageStatus(String chatId, String minMsgId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cid", chatId);
		params.put("startMsgId", minMsgId);
		network.send(new ApiRequest(HttpMethod.GET,
				"chat/messages/status", "chat/messages/status", params,
				null));
	}

	/**
	 * Reconciles cached messages of one chat with the server's like counts, liked-by-user flags
	 * and retracted ids. Only messages whose values differ are saved. Event 104 is posted before
	 * the caches are written. A failed reply changes nothing and posts nothing.
	 */
	private void handleMessageStatus(ApiRequest request,
			JsonApiResponse response) {
		if (response.getStatusCode() == 0)
			try {
				MessageStatusResp messageStatusResp = jsonMapper.fromJson(
						response.getJsonData().toString(),
						MessageStatusResp.class);
				ApiResponse result = new ApiResponse(response.getStatusCode(),
						response.getErrMsg());
				// The chat id comes from the request params set by requestMessageStatus.
				String chatId = (String) request.getParams().get("cid");
				List<ChatMessage> messageForStatusCheck = models
						.getMessageCache().getMessages(chatId);
				List<ChatMessage> changedMessages = new ArrayList<ChatMessage>();
				Set<String> retractedMessageIds = messageStatusResp
						.getSysRetractedMessageIds();
				for (ChatMessage cm : messageForStatusCheck) {
					Long newLikeCount = messageStatusResp.getLikeCounts().get(
							cm.getMsgId());
					Boolean likedByCurUser = messageStatusResp
							.getLikedByCurUser().get(cm.getMsgId());
					boolean anyChanged = false;
					if (newLikeCount != null
							&& cm.getLikedCount() != newLikeCount) {
						cm.setLikedCount(newLikeCount);
						anyChanged = true;
					}
					if (likedByCurUser != null
							&& cm.isLikedByCurUser() != likedByCurUser) {
						cm.setLikedByCurUser(likedByCurUser);
						anyChanged = true;
					}
					if (anyChanged)
						changedMessages.add(cm);
				}
				result.setData(chatId);
				notifyChanged(new ObserverResult(
						Integer.valueOf(104), result));
				models.getMessageCache()
						.saveMessages(changedMessages);
				models.getMessageCache().retractMessages(
						chatId, retractedMessageIds);
			} catch (ApiServerException e) {
				logger.error(e.toString());
			}
	}

	/**
	 * inBackground holds the last state the server confirmed, as the server reads the flag: true
	 * while in the foreground. A request goes out only when the current foreground state differs
	 * from it. For example, inBackground true with the app now in the background sends
	 * inBackground=false. Any earlier status request still pending is cancelled, so only the
	 * latest state is sent.
	 */
	public void reportAppStatus() {
		if (MainApplication.isInForeground() != inBackground
				&& userService.isLoggedIn()) {
			logger.info("app run in background:" + !inBackground);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("inBackground", !inBackground);
			// Cancelling the pending "status" request keeps an older state from being confirmed
			// after this newer one.
			network.cancel("status");
			network.send(new ApiRequest(HttpMethod.POST, "status",
					"status", params, null));

			// Moving to the background also loads previews for chats whose group notification is
			// off.
			if (!MainApplication.isInForeground())
				showPendingNotifications();

		}
	}

	private void handleStatusReport(ApiRequest request,
			JsonApiResponse response) {
		// On success the sent value becomes the confirmed state; on failure reportAppStatus is
		// tried again after 2000 ms and re-checks the current state before sending.
		if (response.getStatusCode() == 0) {
			inBackground = (Boolean) request.getParams().get(
					"inBackground");
		} else {
			ThreadUtils.postDelayed(new Runnable() {

				@Override
				public void run() {
					reportAppStatus();
				}
			}, 2000L);
		}
		logger.info("update app status isSuc:" + (response.getStatusCode() == 0));
	}

	public void refreshUnreadBadge() {
		AppUtils.saveUnreadChatCount(keyValueStore, countUnreadMessages());
	}

	/**
	 * The exchange object becomes the request body; handleNewMessages reads it as a Map for a
	 * pending push notification.
	 */
	public void loadNewMessages(String chatId, boolean preview, Object exchange) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chatId", chatId);
		params.put("preview", preview);
		if (models.getSessionCache().getSession(chatId) != null) {
			String maxDownloadedMsgId = models.getMessageCache()
					.getLastMsgId(chatId);
			// The downloaded and read ids are only sent when the chat has a session and a cached
			// latest message id.
			if (StringUtils.isNotBlank(maxDownloadedMsgId)) {
				ChatBase chatBase = models.getChatBaseCache().getBase(chatId);
				params.put("maxDownloadedMsgId", maxDownloadedMsgId);
				params.put("maxReadMsgId", chatBase != null ? chatBase.getMaxAsReadId() : null);
			}
		}
		// The tag includes the chat id while the URL stays "chat/new-messages", so the reply still
		// reaches handleNewMessages.
		network.send(new ApiRequest(HttpMethod.GET, "chat/new-messages",
				"chat/new-messages" + chatId, params, exchange));
	}

	/**
	 * Older messages are served from the cache first: any found are prepended, their status
	 * requested from the oldest one's id, and event 2000 posted with allData false. Only when none
	 * are left is the history page requested below the first cached id.
	 */
	public void loadMoreMessages(String chatId) {
		List<ChatMessage> messages = models.getMessageCache()
				.getMessagesBefore(chatId);
		int moreCount;
		if ((moreCount = messages.size()) > 0) {
			requestMessageStatus(chatId,
					messages.get(messages.size() - 1).getMsgId());
			models.getMessageCache().prependMessages(
					chatId, messages, false);
			notifyChanged(new ObserverResult(Integer.valueOf(2000), new ApiResponse(0, null,
					new Object[] { chatId, moreCount, false })));
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("chatId", chatId);
			params.put("maxId", models.getMessageCache()
					.getFirstMsgId(chatId));
			network.send(new ApiRequest(HttpMethod.GET,
					"chat/history-messages", "chat/history-messages"
							+ chatId, params, null));
		}
	}

	/**
	 * Fewer than 15 cached messages sets the body to true, so handleChatDetail tells the cache
	 * that more may exist. Otherwise a group chat with a cached latest id sends that id and also
	 * requests message status from it.
	 */
	public void loadChatDetail(String chatId) {
		Map<String, Object> params = new HashMap<String, Object>();
		Boolean forceLoad = null;
		params.put("chatId", chatId);
		List<ChatMessage> msgsFromDB = models
				.getMessageCache().getMessages(chatId);
		if (msgsFromDB.size() < 15)
			forceLoad = true;
		ChatBase chatBase = models.getChatBaseCache().getBase(chatId);
		if (chatBase != null && forceLoad == null) {
			String maxDownloadedMsgId = models.getMessageCache()
					.getLastMsgId(chatId);
			if (StringUtils.isNotBlank(maxDownloadedMsgId)
					&& chatBase instanceof GroupChat) {
				params.put("maxDownloadedMsgId", maxDownloadedMsgId);
				requestMessageStatus(chatId, maxDownloadedMsgId);
			}
		}
		network.send(new ApiRequest(HttpMethod.GET, "chat/detail",
				"chat/detail" + chatId, params, forceLoad));
	}

	/**
	 * A missing allData is treated as true. The unread delta is forwarded to the knock or
	 * group-application aggregate only when the server sends a count. Notifications are shown
	 * after event 2002. newMessageCount is the number of converted messages and stays 0 on failure.
	 */
	private void handleNewMessages(final ApiRequest request,
			final JsonApiResponse response) {
		// The request params supply the chat id, so it is known even when the reply fails.
		boolean isSuccess = response.getStatusCode() == 0;
		String chatId = (String) request.getParams().get("chatId");
		int newMessageCount = 0;
		if (isSuccess)
			try {
				LoadNewMessagesResp loadNewMessagesResp = AppModels
						.getInstance()
						.getJsonMapper()
						.fromJson(response.getJsonData().toString(),
								LoadNewMessagesResp.class);
				List<ChatMessage> newMessages = convertMessages(
						loadNewMessagesResp.getMessages(), chatId);

				// A missing allData is treated as true, so the merge then expects no older
				// messages on the server.
				saveMessages(chatId, newMessages, loadNewMessagesResp.getAllData() == null ? true : loadNewMessagesResp.getAllData(), false);
				ChatSession session = models.getSessionCache()
						.getSession(chatId);
				if (session != null) {
					if (!AppUtils.isCollectionEmpty(newMessages))
						models.getSessionCache().setLastUpdateTime(chatId,
								newMessages.get(newMessages.size() - 1)
										.getTime(), false);
					ChatBase chatBase = models.getChatBaseCache().getBase(chatId);
					// The cached remaining time of a single chat is set to null.
					if (chatBase instanceof SingleChatBase) {
						((SingleChatBase) chatBase).setRemainTimeInMs(null);
						models.getChatBaseCache().saveBase(chatBase);
					}
					// Example: a session with 2 unread and a server count of 5 gives a delta of 3,
					// added to the knock aggregate for a nearby chat or to the group-application
					// aggregate.
					if (loadNewMessagesResp.getUnreadMsgCount() != null) {
						long unreadDelta = loadNewMessagesResp
								.getUnreadMsgCount()
								- session.getUnreadCount();
						session.setUnreadCount(loadNewMessagesResp
								.getUnreadMsgCount());
						if (chatBase instanceof NearbySingleChat) {
							ChatSession knockSession = models
									.getSessionCache().getSession(
											"local_session_id_knock");
							if (knockSession != null) {
								knockSession.setUnreadCount(unreadDelta
										+ knockSession.getUnreadCount());
								models.getSessionCache()
										.saveSession(knockSession);
							}
						} else if (chatBase instanceof GroupApplicationChat) {
							ChatSession groupApplication = models
									.getSessionCache().getSession(
											"local_session_id_group_application");
							if (groupApplication != null) {
								groupApplication.setUnreadCount(unreadDelta
										+ groupApplication.getUnreadCount());
								models.getSessionCache()
										.saveSession(groupApplication);
							}
						}

					}
					// The session object read above is saved last, carrying the new unread count
					// and the newest message's time.
					if (!AppUtils.isCollectionEmpty(newMessages))
						session.setLastUpdateTime(newMessages.get(
								newMessages.size() - 1).getTime());
					models.getSessionCache()
							.saveSession(session);
				}
				// Cached messages older than the server's minimum valid time are deleted.
				if (loadNewMessagesResp.getMinValidTime() != null) {
					models.getMessageCache().deleteMessagesBefore(
							chatId,
							loadNewMessagesResp.getMinValidTime().getTime());
				}

				newMessageCount = newMessages.size();
			} catch (ApiServerException e) {
				logger.error(AppUtils.stackTraceToString(e));
			}

		notifyChanged(new ObserverResult(Integer.valueOf(2002),
				new ApiResponse(response.getStatusCode(),
						response.getErrMsg(), new Object[] { chatId,
								newMessageCount })));
		// The body is the exchange from loadNewMessages; a pending PushNotification in it is shown
		// after event 2002 is posted, otherwise the chat is alerted on success.
		Map<String, Object> bodyMap = (Map<String, Object>) request.getBody();
		if (bodyMap != null) {
			PushNotification pushNotification = (PushNotification) bodyMap
					.get("pushNotification");

			if (pushNotification != null) {
				notificationCountStore.updateCount(pushNotification.getPushType()
						.name(), pushNotification
						.getChatId(), pushNotification
						.getNotificationId());
				chatNotifier.notifyGroupChat(context,
						pushNotification.getNotifyIntent(), pushNotification
								.getMessage(), pushNotification
								.getNotificationId(),
						pushNotification.getChatId());
			} else if (isSuccess) {
				chatNotifier.alertChat(context, chatId);
			}
		}
		refreshUnreadBadge();
	}

	/**
	 * Prepends an older page to the cache and posts event 2000 with the chat id, loaded count and
	 * allData; on failure count 0 and allData false are posted.
	 */
	private void handleHistoryMessages(ApiRequest request,
			JsonApiResponse jsonApiResponse) {
		boolean refreshSuccess = jsonApiResponse.getStatusCode() == 0;
		String chatId = (String) request.getParams().get("chatId");
		boolean allData = false;
		int loadedCount = 0;
		if (refreshSuccess) {
			try {
				LoadHistoryMessagesResp loadHistoryMessagesResp = AppModels
						.getInstance()
						.getJsonMapper()
						.fromJson(jsonApiResponse.getJsonData().toString(),
								LoadHistoryMessagesResp.class);
				List<ChatMessage> newMessages = convertMessages(
						loadHistoryMessagesResp.getMessages(), chatId);
				saveMessages(chatId, newMessages, loadHistoryMessagesResp.isAllData(), true);
				allData = loadHistoryMessagesResp.isAllData();
				loadedCount = newMessages.size();
			} catch (ApiServerException e) {
				logger.error(AppUtils.stackTraceToString(e));
			}
		}
		notifyChanged(new ObserverResult(Integer.valueOf(2000), new ApiResponse(
				jsonApiResponse.getStatusCode(), jsonApiResponse.getErrMsg(),
				new Object[] { chatId, loadedCount, allData })));
	}

	/**
	 * Loads a chat's detail: saves chat details, moves the session time, merges the messages and
	 * posts event 2001 with a detail object. The data is a group detail for group chats and a
	 * single-chat detail otherwise. On a failed reply the data is the chat id; on a parse error it
	 * is null.
	 */
	private void handleChatDetail(ApiRequest request,
			JsonApiResponse jsonApiResponse) {
		boolean refreshSuccess = jsonApiResponse.getStatusCode() == 0;
		String chatId = (String) request.getParams().get("chatId");
		Object exchange = chatId;
		// The body is the force-load flag set by loadChatDetail: true when fewer than 15 messages
		// were cached, null otherwise.
		Boolean needLoadMsgMore = (Boolean) request.getBody();
		boolean allData = false;
		if (refreshSuccess) {
			try {
				LoadDetailResp loadDetailResp = AppModels
						.getInstance()
						.getJsonMapper()
						.fromJson(jsonApiResponse.getJsonData().toString(),
								LoadDetailResp.class);
				saveChatDetails(loadDetailResp.getChat(),
						loadDetailResp.getLoginUser(),
						loadDetailResp.getGroupOwner(),
						loadDetailResp.isHasNewChatMemberBan());

				List<ChatMessage> chatMessages = convertMessages(
						loadDetailResp.getMessages(), chatId);
				if (!AppUtils.isCollectionEmpty(chatMessages))
					models.getSessionCache().setLastUpdateTime(chatId,
							chatMessages.get(chatMessages.size() - 1).getTime(),
							false);

				if (loadDetailResp.getChat() instanceof MobileGroupChat) {
					GroupChatDetailData data = new GroupChatDetailData();
					data.setAllData(loadDetailResp.getAllData());
					data.setGroupOwner(ScopedUser
							.parseScopedUser(loadDetailResp.getGroupOwner()));
					data.setLoginUser(ScopedUser
							.parseScopedUser(loadDetailResp.getLoginUser()));
					data.setAnonymousUser(ScopedUser
							.parseScopedUser(loadDetailResp.getAnonymousUser()));
					data.setNewMsgCount(loadDetailResp.getMessages().size());
					data.setNewLikeCount(loadDetailResp.getNewLikeCount());
					data.setTransfigurationQuota(loadDetailResp.getTransfigurationQuota());
					data.setVip(loadDetailResp.isVip());
					data.setChatId(chatId);
					exchange = data;
				} else {
					// For chats other than group chats the cached messages are cleared first, so
					// the cache ends up holding just the messages in this reply.
					models.getMessageCache().clearMessages(chatId);
					SingleChatDetailData data = new SingleChatDetailData();
					data.setLoginUser(ScopedUser
							.parseScopedUser(loadDetailResp.getLoginUser()));
					data.setAnonymousUser(ScopedUser
							.parseScopedUser(loadDetailResp.getAnonymousUser()));
					data.setAvatarId(loadDetailResp.getAvatarId());
					data.setNewMsgCount(loadDetailResp.getMessages().size());
					data.setChat(chatConverter.mapperFor(
							loadDetailResp.getChat()).toChat(
							loadDetailResp.getChat()));
					exchange = data;
				}

				// A missing allData counts as true; a force load always reports partial data, e.g.
				// forceLoad true with allData true still merges with hasMore true.
				allData = loadDetailResp.getAllData() == null ? true : loadDetailResp.getAllData();
				boolean isEntireData = !BooleanUtils.isTrue(needLoadMsgMore) ? allData
						: false;
				saveMessages(chatId, chatMessages, isEntireData, false);
			} catch (ApiServerException e) {
				logger.error(AppUtils.stackTraceToString(e));
				exchange = null;
			}
		}
		notifyChanged(new ObserverResult(
				Integer.valueOf(2001), new ApiResponse(
						jsonApiResponse.getStatusCode(),
						jsonApiResponse.getErrMsg(), exchange)));
	}

	/**
	 * Stores converted messages: nothing happens for an empty list; toHead prepends an older page,
	 * otherwise the messages are merged with hasMore set to the inverse of allData. Voices are
	 * prepared before either write.
	 */
	private void saveMessages(String chatId, List<ChatMessage> newMessages,
			boolean allData, boolean toHead) {
		if (!AppUtils.isCollectionEmpty(newMessages)) {
			processVoiceMessages(chatId, newMessages);
			if (toHead)
				models.getMessageCache().prependMessages(
						chatId, newMessages, true);
			else
				models.getMessageCache().mergeMessages(
						chatId, newMessages, !allData);
		}
	}
}
