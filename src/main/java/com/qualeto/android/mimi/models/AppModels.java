/*
 * Process-wide registry of app services and caches, reached through one instance created when the
 * class loads. Each service is created on the first call to its getter and reused afterwards.
 * Storage is tied to a phone number: setPhoneNumber closes the StorageManager when the number
 * changes, and the next getStorageManager opens a new one for the current number. The per-store
 * cache getters all go through getStorageManager, so they follow whichever number is current.
 * AppStatePrefs and HotTagCache are held directly and survive number changes.
 */
package com.qualeto.android.mimi.models;

import android.util.DisplayMetrics;

import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.mimi.api.StorageManager;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.cache.AppStatePrefs;
import com.qualeto.android.mimi.models.cache.CircleCache;
import com.qualeto.android.mimi.models.cache.DraftCache;
import com.qualeto.android.mimi.models.cache.HotTagCache;
import com.qualeto.android.mimi.models.cache.SurveyCache;
import com.qualeto.android.mimi.models.cache.SysNotificationCache;
import com.qualeto.android.mimi.models.cache.TopicCache;
import com.qualeto.android.mimi.models.cache.UserSettingsCache;
import com.qualeto.android.mimi.models.cache.impl.CommentListCache;
import com.qualeto.android.mimi.models.cache.impl.FeedCache;
import com.qualeto.android.mimi.models.cache.impl.FeedModuleCache;
import com.qualeto.android.mimi.models.cache.impl.PersistedCommentCache;
import com.qualeto.android.mimi.models.cache.impl.SecretCache;
import com.qualeto.android.mimi.models.cache.notification.NotificationCache;
import com.qualeto.android.mimi.models.cache.chat.BannedMemberCache;
import com.qualeto.android.mimi.models.cache.chat.ChatBaseCache;
import com.qualeto.android.mimi.models.cache.chat.MessageCache;
import com.qualeto.android.mimi.models.cache.chat.ReportCache;
import com.qualeto.android.mimi.models.cache.chat.SessionCache;
import com.qualeto.android.mimi.models.service.ActivityStack;
import com.qualeto.android.mimi.models.service.AppLifecycle;
import com.qualeto.android.mimi.models.service.MetaDataReader;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.models.support.ChatNotifier;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.models.support.HttpHelper;
import com.qualeto.android.mimi.models.support.LocationHelper;
import com.qualeto.android.mimi.models.support.NetworkStatus;
import com.qualeto.android.mimi.models.support.NotificationCountStore;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.models.support.ServerSwitcher;
import com.qualeto.android.mimi.push.PushReportManager;
import com.qualeto.android.mimi.services.UnreadCountPoller;

import org.apache.commons.lang.StringUtils;

public class AppModels {

	/**
	 * Key for the current StorageManager; it comes from setPhoneNumber or is filled lazily from
	 * the stored user info.
	 */
	private String phoneNumber;
	/**
	 * Null until first use and after every number change; getStorageManager rebuilds it on demand.
	 */
	private StorageManager storageManager;

	private UserService userService;

	private ApiErrors jsonMapper;
	private MetaDataReader metaDataReader;
	private ServerSwitcher serverSwitcher;
	private LocationHelper locationHelper;
	private FileCache fileCache;
	private NetworkStatus networkStatus;
	private NotificationCountStore notificationCountStore;
	private HttpHelper httpHelper;
	private ChatNotifier chatNotifier;
	private PushReportManager pushReportManager;
	private AppLifecycle appLifecycle;
	private UnreadCountPoller unreadCountPoller;
	private ActivityStack activityStack;
	private PreferenceStore preferenceStore;
	private HotTagCache hotTagCache;
	private AppStatePrefs appStatePrefs;

	/**
	 * Created eagerly, so getInstance never returns null and holds no lock.
	 */
	private static AppModels instance = new AppModels();

	private AppModels() {

	}

	public static AppModels getInstance() {
		return instance;
	}

	public void setPhoneNumber(String phoneNumber) {
		// When StringUtils.isEmpty accepts the argument, the call returns and leaves the current number and
		// storage untouched.
		if (StringUtils.isEmpty(phoneNumber)) {
			return;
		}

		// Setting the same number again keeps the open storage. Going from "A" to "B" closes A's
		// storage, and the next cache access opens B's.
		if (!StringUtils.equals(this.phoneNumber, phoneNumber)) {
			this.phoneNumber = phoneNumber;
			if (this.storageManager != null) {
				// Closes the store bound to the previous number before dropping it, so no store is
				// left open for a number that is no longer current.
				this.storageManager.close();
				this.storageManager = null;
			}
		}
	}

	/**
	 * The lookup runs only while the field is null, and its result is cached in the field. Without
	 * a stored user or number it returns null, and that null reaches the StorageManager
	 * constructor.
	 */
	private String resolvePhoneNumber() {
		if (phoneNumber == null) {
			// Fall back to the phone number of the stored user info
			UserService.AppUserInfo userInfo = getUserService().getAppUserInfo();
			if (userInfo != null && userInfo.getPhoneNumber() != null) {
				phoneNumber = userInfo.getPhoneNumber();
			}
		}
		return phoneNumber;
	}

	public StorageManager getStorageManager() {
		if (storageManager == null) {
			// Built for whichever number is current at this moment; a later setPhoneNumber with a
			// different number discards it.
			storageManager = new StorageManager(resolvePhoneNumber());
		}
		return storageManager;
	}

	public PushReportManager getPushManager() {
		if (pushReportManager == null) {
			pushReportManager = new PushReportManager();
		}
		return pushReportManager;
	}

	public AppLifecycle getAppLifecycle() {
		if (appLifecycle == null) {
			appLifecycle = new AppLifecycle();
		}
		return appLifecycle;
	}

	public ChatNotifier getChatNotifier() {
		if (chatNotifier == null) {
			chatNotifier = new ChatNotifier();
		}
		return chatNotifier;
	}

	public UnreadCountPoller getUnreadCountPoller() {
		if (unreadCountPoller == null) {
			unreadCountPoller = new UnreadCountPoller();
		}
		return unreadCountPoller;
	}

	public ActivityStack getActivityStack() {
		if (activityStack == null) {
			activityStack = new ActivityStack();
		}
		return activityStack;
	}

	public UserService getUserService() {
		if (userService == null) {
			// Also created indirectly by resolvePhoneNumber, when storage is first opened without
			// a known number.
			userService = new UserService();
		}
		return userService;
	}

	public ApiErrors getJsonMapper() {
		if (jsonMapper == null) {
			jsonMapper = new ApiErrors(false, true);
        }
        return jsonMapper;
    }

	public FileCache getFileCache() {
		if (fileCache == null) {
			fileCache = new FileCache();
		}
		return fileCache;
	}

	public MetaDataReader getMetaDataReader() {
		if (metaDataReader == null) {
			metaDataReader = new MetaDataReader();
		}
		return metaDataReader;
	}

	public ServerSwitcher getServerSwitcher() {
		if (serverSwitcher == null) {
			serverSwitcher = new ServerSwitcher();
		}
		return serverSwitcher;
	}

	public LocationHelper getLocationHelper() {
		if (locationHelper == null) {
			locationHelper = new LocationHelper();
		}
		return locationHelper;
	}

	public NetworkStatus getNetworkStatus() {
		if (networkStatus == null) {
			networkStatus = new NetworkStatus();
		}
		return networkStatus;
	}

	public NotificationCountStore getNotificationCountStore() {
		if (notificationCountStore == null) {
			notificationCountStore = new NotificationCountStore();
		}
		return notificationCountStore;
	}

	public PreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			preferenceStore = new PreferenceStore();
		}
		return preferenceStore;
	}

	public HttpHelper getHttpHelper() {
		if (httpHelper == null) {
			// Headers are built once, from the metadata and the screen width at first call. Later
			// width changes do not reach an existing HttpHelper.
			DisplayMetrics metrics = MainApplication.getInstance().getResources().getDisplayMetrics();
			// getMetaDataReader creates the reader here too, if nothing has requested it yet.
			httpHelper = new HttpHelper(MainApplication.buildHeaders(getMetaDataReader().getMetaData(), metrics.widthPixels));
		}
		return httpHelper;
	}

	/**
	 * Each cache below is taken from the StorageManager getter of the same name, and calling one
	 * may open storage for the current number.
	 */
	public MessageCache getMessageCache() {
		return getStorageManager().getMessageCache();
	}

	public ReportCache getReportCache() {
		return getStorageManager().getReportCache();
	}

	public BannedMemberCache getBannedMemberCache() {
		return getStorageManager().getBannedMemberCache();
	}

	public SysNotificationCache getSysNotificationCache() {
		return getStorageManager().getSysNotificationCache();
	}

	public SessionCache getSessionCache() {
		return getStorageManager().getSessionCache();
	}

	public ChatBaseCache getChatBaseCache() {
		return getStorageManager().getChatBaseCache();
	}

	public TopicCache getTopicCache() {
		return getStorageManager().getTopicCache();
	}

	public PersistedCommentCache getPersistedCommentCache() {
		return getStorageManager().getPersistedCommentCache();
	}

	public CommentListCache getCommentListCache() {
		return getStorageManager().getCommentListCache();
	}

	public FeedModuleCache getFeedModuleCache() {
		return getStorageManager().getFeedModuleCache();
	}

	public NotificationCache getNotificationCache() {
		return getStorageManager().getNotificationCache();
	}

	public DraftCache getDraftCache() {
		return getStorageManager().getDraftCache();
	}

	public SecretCache getSecretCache() {
		return getStorageManager().getSecretCache();
	}

	public SurveyCache getSurveyCache() {
		return getStorageManager().getSurveyCache();
	}

	public CircleCache getCircleCache() {
		return getStorageManager().getCircleCache();
	}

	public FeedCache getFeedCache() {
		return getStorageManager().getFeedCache();
	}

	public UserSettingsCache getUserSettingsCache() {
		return getStorageManager().getUserSettingsCache();
	}

	/**
	 * Not tied to the phone number, so it keeps the same instance across setPhoneNumber changes.
	 */
	public AppStatePrefs getAppStatePrefs() {
		if (appStatePrefs == null) {
			appStatePrefs = new AppStatePrefs();
		}
		return appStatePrefs;
	}

	/**
	 * Also independent of StorageManager, so it survives a number change as well.
	 */
	public HotTagCache getHotTagCache() {
		if (hotTagCache == null) {
			hotTagCache = new HotTagCache();
		}
		return hotTagCache;
	}
}
