/*
 * Keeps one app-wide configuration. Callers read it directly or through a callback. When the
 * static cached copy is missing or invalid, a single ConfigLoader task loads it. In the background
 * the loader either reads the "config" entry from the file cache or, when forced or when that
 * entry is invalid, requests the server's "config" endpoint. A server payload then replaces the
 * cached copy, records the version header, fires the pending callback, notifies listeners and is
 * written back to the file cache on a separate thread. On request failures, a waiting callback
 * gets a default config built from resources and the share URL prefixes. The static cachedConfig
 * and the loader's pendingCallback and forceRemote are shared by all these paths, and each load
 * method starts work only when the loader reports idle.
 */
package com.qualeto.android.mimi.util;

import android.content.Context;
import android.os.Handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.BaseController;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.models.support.ServerSwitcher;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.domain.AppConfigResp;
import com.qualeto.android.mimi.task.ApiRequestTask;

import java.util.Arrays;
import java.util.Collections;

/**
 * app config provider
 * 获取app config
 */
public class AppConfigProvider extends BaseController {

    // config singleton
    private static AppConfigProvider instance;
    // cached config
    private static AppConfigModule cachedConfig;

    /**
     * Application context taken in getInstance, used for resource strings in the default config
     * and for building the loader.
     */
    private Context appContext;
    // config loader
    private ConfigLoader configLoader;

    /**
     * Each registered callback is called at most once, because every delivery path sets
     * pendingCallback back to null after calling it.
     */
    public interface ConfigCallback {
        void onConfigLoaded(AppConfigModule config);
    }

    // default config
    private static final String guidanceSharePrefix = ServerSwitcher.buildUrl("share/guidance/");
    /**
     * All prefixes are computed once when the class is initialised, from whatever
     * ServerSwitcher.buildUrl returns at that moment.
     */
    private static final String invitationSharePrefix = ServerSwitcher.buildUrl("ext/friend/invitation");
    private static final String secretSharePrefix = ServerSwitcher.buildUrl("share/secret/");
    private static final String friendAddSharePrefix = ServerSwitcher.buildUrl("ext/friend/add/");
    private static final String groupChatSharePrefix = ServerSwitcher.buildUrl("share/chat/group/");
    private static final String promotionSharePrefix = ServerSwitcher.buildUrl("share/promotion/");
    private static final String circleSharePrefix = ServerSwitcher.buildUrl("share/circle/");
    private static final String pollSharePrefix = ServerSwitcher.buildUrl("share/poll/");

    /**
     * Built-in question list, used only when building the default config.
     */
    private static final String[] friendImpressionQuestions = new String[]{
            "可以为我唱一首歌吗？", "最遗憾的事情是什么？", "拍一个侧脸的照片给我？",
            "你房间的照片？", "你的梦想是什么？", "请拍一张你此刻的表情照片给我？",
            "你最喜欢哪首歌请唱给我听？", "你手机里最喜欢的照片是哪张？",
            "你的职业是什么？", "你最满意自己的哪个部位拍给我？"};

    /**
     * Lazily created; later calls ignore the context argument and return the first instance.
     */
    public static AppConfigProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigProvider(context.getApplicationContext());
        }
        return instance;
    }

    private AppConfigProvider(Context context) {
        this.appContext = context;
    }

    /**
     * get app config asynchronously
     *
     * @param callback config callback
     */
    public void getConfigAsync(ConfigCallback callback) {
        // With a valid cache the callback runs synchronously before this method returns; otherwise
        // it runs once a load finishes or falls back.
        if (isConfigValid()) {
            callback.onConfigLoaded(cachedConfig);
        } else {
            // load config in background, callback when done
            fetchConfig(callback);
        }
    }

    /**
     * get config
     */
    public AppConfigModule getConfig() {
        // Never returns null: without a valid cache it starts a load with no callback and returns
        // a fresh default object, leaving cachedConfig as it was, so later calls see the loaded
        // config once it arrives.
        AppConfigModule config;
        if (isConfigValid()) {
            config = cachedConfig;
        } else {
            // load config in background
            fetchConfig(null);
            config = createDefaultConfig();
        }
        return config;
    }

    /**
     * reload config from server without callback
     */
    public void reloadFromServer() {
        // The loader sets forceRemote, so the server is queried. Any pending
        // callback is dropped, and nothing runs while the loader reports inactive.
        getLoader().loadFromServer();
    }

    /**
     * reload config from server and refresh cache
     *
     * @param callback callback if config loaded
     */
    public void refreshConfig(ConfigCallback callback) {
        // Always queries the server, but while a load is running the call does nothing and this
        // callback is neither kept nor called.
        getLoader().loadWithCallback(callback);
    }

    /**
     * load config from local cache, falling back to server
     *
     * @param callback data callback
     */
    public void fetchConfig(ConfigCallback callback) {
        // forceRemote is false, so the config file is tried before the server. While a load is
        // still running no new one starts, and the callback waits for the running one.
        getLoader().loadCachedOrRemote(callback);
    }

    /**
     * is cached config valid
     *
     * @return is valid
     */
    private boolean isConfigValid() {
        // Validity is decided by AppConfigModule.isValid, so a non-null but incomplete config
        // still triggers a load.
        return cachedConfig != null && cachedConfig.isValid();
    }

    /**
     * Arguments follow the same positional order as the constructor call in onPayload: eight share
     * prefixes, seven flags (only the third, the must-share-invitation slot, is true), then
     * titles, hot-word lists, the remaining list slots and the two scores of -5.
     */
    private AppConfigModule createDefaultConfig() {
        return new AppConfigModule(guidanceSharePrefix, invitationSharePrefix, secretSharePrefix, friendAddSharePrefix,
                groupChatSharePrefix, promotionSharePrefix, circleSharePrefix, pollSharePrefix,
                false, false, true, false, false, false, false,
                appContext.getString(R.string.message_title_share_add_friend),
                Arrays.asList(appContext.getResources().getStringArray(R.array.hot_search_keys)),
                appContext.getString(R.string.message_title_share_app),
                Arrays.asList(appContext.getResources().getStringArray(R.array.hot_search_keys_for_group_icon)),
                "", null, Arrays.asList(friendImpressionQuestions), -5, -5);
    }

    /**
     * One loader per provider. pendingCallback and forceRemote are shared, so no new load starts
     * while one is still running.
     */
    private ConfigLoader getLoader() {
        if (configLoader == null) {
            configLoader = new ConfigLoader(appContext);
        }
        return configLoader;
    }

    @Override
    public void onResponse(ApiRequest request, JsonApiResponse response) {
    }

    /**
     * Background task behind every load. Its call() runs loadInBackground, which returns the
     * server JSON on the remote path and null on the cache path, where delivery happens through
     * the posted runnable instead of onPayload.
     */
    private class ConfigLoader extends ApiRequestTask {

        // model store for cache
        private FileCache configStore;

        // pending callback
        private ConfigCallback pendingCallback;

        // when true, skip local cache and load from remote
        private boolean forceRemote;

        @Override
        public Object call() {
            return loadInBackground();
        }

        protected ConfigLoader(Context context) {
            // new Handler() binds to the looper of the thread that first calls getLoader, so that
            // thread needs a looper; the cache-path runnable later runs on it.
            super(context, new Handler(), true);
            configStore = AppModels.getInstance().getFileCache();
        }

        public JsonNode loadInBackground() {
            if (forceRemote) {
                // force load remote
                return fetchRemoteConfig();
            } else {
                // try local cache
                try {
                    // Overwrites the static cache with whatever the file holds, even an invalid
                    // object; if reading throws, the previous value is kept and the validity check
                    // below decides.
                    cachedConfig = configStore.readAs("config", AppConfigModule.class);
                } catch (Exception ex) {
                    logger.warn("config cache file is broken!");
                }
                // A missing or invalid file falls through to the server request within the same
                // background call.
                if (!isConfigValid()) {
                    // cache invalid, load remote
                    return fetchRemoteConfig();
                } else {
                    // Delivery is posted to the handler thread; pendingCallback is read when the
                    // runnable runs, so callbacks merged in by loadCachedOrRemote after the file
                    // read still fire.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppConfigProvider.this.notifyChanged(cachedConfig);
                            if (pendingCallback != null) {
                                pendingCallback.onConfigLoaded(cachedConfig);
                                pendingCallback = null;
                            }
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPayload(JsonNode node, JsonNode headers) {
            if (node != null) {
                // The payload is re-parsed from its string form into AppConfigResp, then copied
                // field by field in the same order used by createDefaultConfig.
                AppConfigResp configResp = AppConfigProvider.this.jsonMapper.readValue(node.toString(), AppConfigResp.class);
                final AppConfigModule config = new AppConfigModule(configResp.getGuidanceSharePrefix(),
                        configResp.getInvitationSharePrefix(), configResp.getSecretSharePrefix(),
                        configResp.getFriendAddSharePrefix(), configResp.getGroupChatSharePrefix(),
                        configResp.getPromotionSharePrefix(), configResp.getCircleSharePrefix(),
                        configResp.getPollSharePrefix(), configResp.isFreeSmsInvitationEnabled(),
                        configResp.isAllContactsInvitationEnabled(), configResp.isMustShareInvitation(),
                        configResp.isRedEnvelopeEnabled(), configResp.isVoiceChatMessageEnabled(),
                        configResp.isGuideSettingOrganization(), configResp.isCanPublishInCircleWithoutOrganization(),
                        configResp.getInvitationFriendTitle(), configResp.getImageSearchHotWords(),
                        configResp.getInvitationShareTitle(), configResp.getChatGroupIconSearchHotWords(),
                        configResp.getDefaultUserProfileAvatarUrl(),
                        configResp.getFriendImpressionQuestions(),
                        configResp.getDefaultKnockQuestions(),
                        configResp.getMinCommentVisibleScore(),
                        configResp.getMinSecretVisibleScore());
                // The cache is replaced before the callback and notifyChanged so both get the same
                // object and later isConfigValid checks use it.
                cachedConfig = config;
                JsonNode versionNode = null;
                if (headers != null) {
                    versionNode = headers.get("X-App-Config-Version");
                }
                // Without the header the previously saved version value stays untouched.
                if (versionNode != null) {
                    // record config version
                    settings.saveDeviceValue(versionNode.textValue(), "app_config_version");
                }
                // trigger callback
                if (pendingCallback != null) {
                    // Here the callback fires before notifyChanged, the reverse of the cache path.
                    pendingCallback.onConfigLoaded(cachedConfig);
                    pendingCallback = null;
                }
                AppConfigProvider.this.notifyChanged(cachedConfig);
                // save config in background thread
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Written on a plain thread so file I/O stays off the caller's thread;
                            // a failure is only logged, so the next cache read may find an older
                            // file or none and go to the server.
                            configStore.writeObject("config", config);
                        } catch (Exception ex) {
                            logger.warn("Failed to save app config module", ex);
                        }
                    }
                }.start();
            }
        }

        @Override
        protected void onError(Exception error) {
            // Both this and onServerMessage run the base handling first, while onFailure and
            // onFailed only fall back.
            super.onError(error);
            fallbackToDefault();
        }

        @Override
        protected void onServerMessage(int statusCode, int errorCode, String message) {
            super.onServerMessage(statusCode, errorCode, message);
            fallbackToDefault();
        }

        @Override
        protected void onFailure(Exception ex) {
            fallbackToDefault();
        }

        @Override
        protected void onFailed(Exception ex) {
            fallbackToDefault();
        }

        /**
         * Acts only when a callback waits: loads started by reloadFromServer or getConfig leave
         * cachedConfig untouched on failure, so a previously cached config survives. Otherwise the
         * default replaces the static cache too.
         */
        private void fallbackToDefault() {
            if (pendingCallback != null) {
                // fallback to default config
                cachedConfig = createDefaultConfig();
                pendingCallback.onConfigLoaded(cachedConfig);
                pendingCallback = null;
            }
        }

        /**
         * Runs only when idle, so clearing the callback drops nothing that is still waiting.
         */
        public void loadFromServer() {
            if (isIdle()) {
                pendingCallback = null;
                forceRemote = true;
                execute();
            }
        }

        /**
         * Unlike loadCachedOrRemote, a busy loader causes this callback to be discarded instead of
         * chained.
         */
        public void loadWithCallback(ConfigCallback callback) {
            if (isIdle()) {
                pendingCallback = callback;
                forceRemote = true;
                execute();
            }
        }

        /**
         * When idle, starts a load that checks the file first. When busy, a non-null callback is
         * chained onto the pending one in arrival order: with A waiting, B becomes composite(A,
         * B), and a later C becomes composite(composite(A, B), C), so all three fire with the same
         * config. A null callback while busy changes nothing.
         */
        public void loadCachedOrRemote(final ConfigCallback callback) {
            if (isIdle()) {
                pendingCallback = callback;
                forceRemote = false;
                execute();
            } else if (callback != null) {
                final ConfigCallback waiting = pendingCallback;
                pendingCallback = waiting == null ? callback : new ConfigCallback() {
                    @Override
                    public void onConfigLoaded(AppConfigModule config) {
                        waiting.onConfigLoaded(config);
                        callback.onConfigLoaded(config);
                    }
                };
            }
        }

        private JsonNode fetchRemoteConfig() {
            // Sends an empty parameter map and returns the JSON node unchanged to
            // loadInBackground.
            return api.getJson("config", Collections.<String, Object>emptyMap());
        }
    }
}
