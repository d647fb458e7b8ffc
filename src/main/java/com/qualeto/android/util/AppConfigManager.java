/*
 * Supplies the app configuration module, keeping the latest one in a static cache and refreshing
 * it through one reused GetConfigTask. A plain sync first reads the private file "config" and
 * requests the "config" endpoint only when that copy is broken or invalid; the remote variants
 * always request. A server response becomes an AppConfigModule with defaults for absent flags, is
 * cached, handed to any waiting callback and to notifyUI, then written to the file on a background
 * thread. On request failure a waiting callback receives a built-in default module.
 */
package com.qualeto.android.util;

import android.content.Context;
import android.os.Handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.manager.BaseManager;
import com.qualeto.android.controller.task.HttpAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.AppConfigModule;
import com.qualeto.android.model.domain.HttpJsonResponse;
import com.qualeto.android.model.domain.HttpRequest;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HostHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class AppConfigManager extends BaseManager {
	public static final String DEFAULT_CONFIG_VERSION = "bk5";

	/**
	 * Created on first call and holds the application context, not the caller's context.
	 */
	private static AppConfigManager instance;
	/**
	 * Every path below writes it: file reads, server responses and error fallbacks.
	 */
	private static AppConfigModule cacheConfigModule;

	private Context context;

	private static final String GUIDANCE_SHARE_PREFIX = HostHelper
			.createDefaultUrl("share/guidance/");
	private static final String INVITATION_SHARE_URL = HostHelper
			.createDefaultUrl("download");
	private static final String SECRET_SHARE_PREFIX = HostHelper
			.createDefaultUrl("share/secret/");
	private static final String FRIEND_ADD_SHARE_PREFIX = HostHelper
			.createDefaultUrl("ext/friend/add/");
	private static final String GROUP_CHAT_SHARE_PREFIX = HostHelper
			.createDefaultUrl("share/chat/group/");
	private static final String PROMOTION_SHARE_PREFIX = HostHelper
			.createDefaultUrl("share/promotion/");
	/**
	 * Used as the knock-question list of the default module.
	 */
	private static final String[] defaultKnockQuestions = { "可以为我唱一首歌吗？",
			"最遗憾的事情是什么？", "拍一个侧脸的照片给我？", "你房间的照片？", "你的梦想是什么？",
			"请拍一张你此刻的表情照片给我？", "你最喜欢哪首歌请唱给我听？", "你手机里最喜欢的照片是哪张？", "你的职业是什么？",
			"你最满意自己的哪个部位拍给我？" };

	private GetConfigTask getConfigTask;

	public static interface ConfigCallback {
		void onFinish(AppConfigModule configModule);
	}

	public static AppConfigManager getInstance(Context context) {
		if (instance == null) {
			instance = new AppConfigManager(context.getApplicationContext());
		}
		return instance;
	}

	private AppConfigManager(Context context) {
		this.context = context;
	}

	/**
	 * With a valid cache the callback runs at once on the calling thread; otherwise it runs later,
	 * when the sync finishes or fails.
	 */
	public void asyncGetConfigModule(ConfigCallback callback) {
		if (isCacheValid()) {
			callback.onFinish(cacheConfigModule);
		} else {
			sync(callback);
		}
	}

	/**
	 * Does not wait: on a cold cache it starts a sync without a callback and returns a new default
	 * module, so callers get defaults until the sync fills the cache.
	 */
	public AppConfigModule getConfigModule() {
		if (isCacheValid()) {
			return cacheConfigModule;
		} else {
			sync(null);
			return getDefaultConfigModule();
		}
	}

	/**
	 * 该方法调用时不使用缓存
	 */
	public void syncFromRemote() {
		getConfigTask().syncFromRemote();
	}

	public void syncFromRemoteCallback(ConfigCallback callback) {
		getConfigTask().syncFromRemoteCallback(callback);
	}

	/**
	 * 此方法调用时会先使用缓存，如缓存无效则从服务端请求
	 */
	public void sync(ConfigCallback callback) {
		getConfigTask().sync(callback);
	}

	private boolean isCacheValid() {
		return cacheConfigModule != null && cacheConfigModule.isValid();
	}

	/**
	 * Flags are freeSms false, allContacts false, mustShare true, redEnvelope false, voiceChat
	 * false, with titles and hot words from resources and an empty avatar URL.
	 */
	private AppConfigModule getDefaultConfigModule() {
		return new AppConfigModule(GUIDANCE_SHARE_PREFIX,
				INVITATION_SHARE_URL, SECRET_SHARE_PREFIX,
				FRIEND_ADD_SHARE_PREFIX, GROUP_CHAT_SHARE_PREFIX,
				PROMOTION_SHARE_PREFIX, false, false, true, false, false, context
						.getString(R.string.message_title_share_add_friend),
				Arrays.asList(context.getResources().getStringArray(
						R.array.hot_search_keys)), context
						.getString(R.string.message_title_share_app), Arrays
						.asList(context.getResources().getStringArray(
								R.array.hot_search_keys_for_group_icon)), "",
				null, Arrays.asList(defaultKnockQuestions));
	}

	/**
	 * Created lazily and reused, so all sync calls share one task and its idle state; its Handler
	 * is bound to the thread of the first call.
	 */
	private GetConfigTask getConfigTask() {
		if (getConfigTask == null) {
			getConfigTask = new GetConfigTask(context);
		}
		return getConfigTask;
	}

	private class GetConfigTask extends HttpAsyncTask {
		private ConfigCallback callback;
		private boolean syncFromRemote;
		@Inject
		private FileHelper fileHelper;

		protected GetConfigTask(Context context) {
			super(context, new Handler(), true);
		}

		/**
		 * With syncFromRemote set the file is skipped; otherwise a broken or invalid file copy
		 * also leads to the server request.
		 */
		@Override
		public JsonNode call() throws Exception {
			if (syncFromRemote) {
				return getNew();
			}
			try {
				cacheConfigModule = fileHelper.readPrivate(
						"config",
						AppConfigModule.class);
			} catch (Exception e) {
				logger.warn("config cache file is broken!");
			}
			if (!isCacheValid()) {
				return getNew();
			}
			// The file copy is valid, so it is delivered on the handler thread and null is
			// returned; onDataReceived returns early on null data.
			handler.post(new Runnable() {

				@Override
				public void run() {
					notifyUI(cacheConfigModule);
					if (callback != null) {
						callback.onFinish(cacheConfigModule);
					}
				}

			});
			return null;
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras)
				throws Exception {
			if (data == null) {
				return;
			}
			// Absent flags default to false, false, true, true and true, whereas the default
			// module uses false for redEnvelope and voiceChat.
			boolean freeSmsInvitationEnabled = false;
			boolean allContactsInvitationEnabled = false;
			boolean mustShareInvitation = true;
			if (data.has("freeSmsInvitationEnabled")) {
				freeSmsInvitationEnabled = httpHelper.parse(data,
						boolean.class, "freeSmsInvitationEnabled");
			}
			if (data.has("allContactsInvitationEnabled")) {
				allContactsInvitationEnabled = httpHelper.parse(data,
						boolean.class, "allContactsInvitationEnabled");
			}
			if (data.has("mustShareInvitation")) {
				mustShareInvitation = httpHelper.parse(data, boolean.class,
						"mustShareInvitation");
			}
			boolean redEnvelopeEnabled;
			if (data.has("redEnvelopeEnabled")) {
				redEnvelopeEnabled = httpHelper.parse(data, boolean.class,
						"redEnvelopeEnabled");
			} else {
				redEnvelopeEnabled = true;
			}
			boolean voiceChatMessageEnabled = true;
			if (data.has("voiceChatMessageEnabled")) {
				voiceChatMessageEnabled = httpHelper.parse(data,
						boolean.class, "voiceChatMessageEnabled");
			}
			final AppConfigModule configModule = new AppConfigModule(httpHelper
					.parse(data, String.class, "guidanceSharePrefix"),
					httpHelper.parse(data, String.class,
							"invitationSharePrefix"), httpHelper.parse(data,
							String.class, "secretSharePrefix"), httpHelper
							.parse(data, String.class, "friendAddSharePrefix"),
					httpHelper.parse(data, String.class,
							"groupChatSharePrefix"), httpHelper.parse(data,
							String.class, "promotionSharePrefix"),
					freeSmsInvitationEnabled, allContactsInvitationEnabled,
					mustShareInvitation, redEnvelopeEnabled,
					voiceChatMessageEnabled, httpHelper.parse(data,
							String.class, "invitationFriendTitle"), httpHelper
							.parse(data, Constants.TypeRef.LIST_STRING,
									"imageSearchHotWords"), httpHelper.parse(
							data, String.class, "invitationShareTitle"),
					httpHelper.parse(data, Constants.TypeRef.LIST_STRING,
							"chatGroupIconSearchHotWords"), httpHelper.parse(
							data, String.class, "defaultUserProfileAvatarUrl"),
					httpHelper.parse(data, Constants.TypeRef.LIST_STRING,
							"friendImpressionQuestions"), httpHelper.parse(
							data, Constants.TypeRef.LIST_STRING,
							"defaultKnockQuestions"));
			// The cache is replaced before the callback and notifyUI run, so they and later
			// getConfigModule calls see the same module.
			cacheConfigModule = configModule;
			JsonNode node = null;
			// When extras carries X-App-Config-Version, its text is saved under
			// app_config_version.
			if (extras != null) {
				node = extras.get("X-App-Config-Version");
			}
			if (node != null) {
				prefHelper.savePublic(node.textValue(),
						"app_config_version");
			}

			if (callback != null) {
				callback.onFinish(cacheConfigModule);
			}
			notifyUI(cacheConfigModule);
			// The file write runs on its own thread; a failure is only logged and the in-memory
			// cache keeps the new module.
			new Thread() {

				@Override
				public void run() {
					try {
						fileHelper.writePrivate(
								"config",
								configModule);
					} catch (Exception e) {
						logger.warn("Failed to save app config module", e);
					}
				}

			}.start();

		}

		@Override
		protected void onInterrupted(Exception e) {
			super.onInterrupted(e);
			onError();
		}

		@Override
		protected void onClientError(int status, int code, String msg) {
			super.onClientError(status, code, msg);
			onError();
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			onError();
		}

		@Override
		protected void onNetworkError() {
			onError();
		}

		/**
		 * Without a waiting callback a failure leaves the cache as it was; with one, the cache
		 * becomes the default module and the callback receives it.
		 */
		private void onError() {
			if (callback != null) {
				cacheConfigModule = getDefaultConfigModule();
				callback.onFinish(cacheConfigModule);
			}
		}

		/**
		 * Ignored while a request is running, and it drops any waiting callback before starting.
		 */
		public void syncFromRemote() {
			if (isIdle()) {
				callback = null;
				syncFromRemote = true;
				execute();
			}
		}

		public void syncFromRemoteCallback(ConfigCallback callback) {
			if (isIdle()) {
				this.callback = callback;
				syncFromRemote = true;
				execute();
			}
		}

		/**
		 * While a request is running, no new one starts; a callback is added to the one waiting.
		 */
		public void sync(final ConfigCallback callback) {
			// Example: with callback A waiting, B gives a wrapper that calls A then B; a later C
			// wraps that again, so all run in arrival order. A null callback while busy changes
			// nothing.
			if (isIdle()) {
				this.callback = callback;
				this.syncFromRemote = false;
				this.execute();
			} else if (callback != null) {
				final ConfigCallback waiting = this.callback;
				this.callback = waiting == null ? callback : new ConfigCallback() {
					@Override
					public void onFinish(AppConfigModule configModule) {
						waiting.onFinish(configModule);
						callback.onFinish(configModule);
					}
				};
			}
		}

		/**
		 * Requests the config endpoint with no query parameters.
		 */
		private JsonNode getNew() throws IOException {
			return this.httpHelper.get("config", Collections.emptyMap());
		}

	}

	@Override
	public void onResponse(HttpRequest request, HttpJsonResponse response) {

	}

}
