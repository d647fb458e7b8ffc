package com.qualeto.android.mimi.api;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.cache.SysNotificationCache;
import com.qualeto.android.mimi.models.cache.TopicCache;
import com.qualeto.android.mimi.models.cache.DraftCache;
import com.qualeto.android.mimi.models.cache.CircleCache;
import com.qualeto.android.mimi.models.cache.UserSettingsCache;
import com.qualeto.android.mimi.models.cache.SurveyCache;
import com.qualeto.android.mimi.models.cache.chat.BannedMemberCache;
import com.qualeto.android.mimi.models.cache.chat.ChatBaseCache;
import com.qualeto.android.mimi.models.cache.chat.MessageCache;
import com.qualeto.android.mimi.models.cache.chat.ReportCache;
import com.qualeto.android.mimi.models.cache.chat.SessionCache;
import com.qualeto.android.mimi.models.cache.impl.CommentListCache;
import com.qualeto.android.mimi.models.cache.impl.FeedCache;
import com.qualeto.android.mimi.models.cache.impl.FeedModuleCache;
import com.qualeto.android.mimi.models.cache.impl.PersistedCommentCache;
import com.qualeto.android.mimi.models.cache.impl.SecretCache;
import com.qualeto.android.mimi.models.cache.notification.NotificationCache;
import com.qualeto.android.mimi.models.support.DatabaseManager;

/**
 * Per-user storage. The database and each cache are created lazily on first use, and each is kept
 * until close().
 */
public class StorageManager {
    private String userName;
    private DatabaseManager dbHelper;
    /**
     * Field and getter names do not match the cache types they hold. For example, getStatusDao
     * returns a MessageCache and getTagDao returns a CommentListCache. Callers choose by getter
     * name.
     */
    private MessageCache statusDao;
    private ReportCache statsDao;
    private BannedMemberCache syncDao;
    private SysNotificationCache friendDao;
    private SessionCache messageDao;
    private ChatBaseCache profileDao;
    private TopicCache settingDao;
    private PersistedCommentCache circleDao;
    private CommentListCache tagDao;

    private FeedModuleCache noticeDao;
    private NotificationCache photoDao;
    private DraftCache locationDao;
    private SecretCache cacheDao;
    private SurveyCache draftDao;
    private FeedCache groupDao;
    private UserSettingsCache configDao;
    private CircleCache bannerDao;

    public StorageManager(String userName) {
        this.userName = userName;
    }

    /**
     * Only the database helper is released. The database-backed cache fields are cleared with it,
     * and a later getter call creates a new DatabaseManager.
     */
    public void close() {
        if (dbHelper != null) {
            dbHelper.getHelper().closeAsync();
            dbHelper = null;
            statusDao = null;
            statsDao = null;
            syncDao = null;
            friendDao = null;
            messageDao = null;
            profileDao = null;
            settingDao = null;
            circleDao = null;
            noticeDao = null;
            photoDao = null;
            locationDao = null;
            cacheDao = null;
            draftDao = null;
            groupDao = null;
            configDao = null;
            bannerDao = null;
        }
    }

    /**
     * All database-backed caches share the writable database of the single helper this object
     * holds.
     */
    private SQLiteDatabase getWritableDatabase() {
        return getDbHelper().getHelper().getWritableDatabase();
    }

    /**
     * The helper is built from userName, so each StorageManager opens the database for its own
     * user.
     */
    private DatabaseManager getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new DatabaseManager(MainApplication.getInstance(), userName);
        }
        return dbHelper;
    }

    /**
     * Same pattern in every getter below: the cache is built once, and that first call also opens
     * the database if it is not open yet.
     */
    public MessageCache getStatusDao() {
        if (statusDao == null) {
            statusDao = new MessageCache(getWritableDatabase());
        }
        return statusDao;
    }

    public ReportCache getStatsDao() {
        if (statsDao == null) {
            statsDao = new ReportCache(getWritableDatabase());
        }
        return statsDao;
    }

    public BannedMemberCache getSyncDao() {
        if (syncDao == null) {
            syncDao = new BannedMemberCache(getWritableDatabase());
        }
        return syncDao;
    }

    public SysNotificationCache getFriendDao() {
        if (friendDao == null) {
            friendDao = new SysNotificationCache(getWritableDatabase());
        }
        return friendDao;
    }

    public SessionCache getMessageDao() {
        if (messageDao == null) {
            messageDao = new SessionCache(getWritableDatabase());
        }
        return messageDao;
    }

    public ChatBaseCache getProfileDao() {
        if (profileDao == null) {
            profileDao = new ChatBaseCache(getWritableDatabase());
        }
        return profileDao;
    }

    public TopicCache getSettingDao() {
        if (settingDao == null) {
            settingDao = new TopicCache(getWritableDatabase());
        }
        return settingDao;
    }

    public PersistedCommentCache getCircleDao() {
        if (circleDao == null) {
            circleDao = new PersistedCommentCache(getWritableDatabase());
        }
        return circleDao;
    }

    public CommentListCache getTagDao() {
        if (tagDao == null) {
            // Built without a database, so this getter alone never opens one.
            tagDao = new CommentListCache();
        }
        return tagDao;
    }

    public FeedModuleCache getNoticeDao() {
        if (noticeDao == null) {
            noticeDao = new FeedModuleCache(getWritableDatabase());
        }
        return noticeDao;
    }

    public NotificationCache getPhotoDao() {
        if (photoDao == null) {
            photoDao = new NotificationCache(getWritableDatabase());
        }
        return photoDao;
    }

    public DraftCache getLocationDao() {
        if (locationDao == null) {
            locationDao = new DraftCache(getWritableDatabase());
        }
        return locationDao;
    }

    public SecretCache getCacheDao() {
        if (cacheDao == null) {
            cacheDao = new SecretCache(getWritableDatabase());
        }
        return cacheDao;
    }

    public SurveyCache getDraftDao() {
        if (draftDao == null) {
            draftDao = new SurveyCache(getWritableDatabase());
        }
        return draftDao;
    }

    public FeedCache getGroupDao() {
        if (groupDao == null) {
            groupDao = new FeedCache(getWritableDatabase());
        }
        return groupDao;
    }

    public UserSettingsCache getConfigDao() {
        if (configDao == null) {
            configDao = new UserSettingsCache(getWritableDatabase());
        }
        return configDao;
    }

    public CircleCache getBannerDao() {
        if (bannerDao == null) {
            bannerDao = new CircleCache(getWritableDatabase());
        }
        return bannerDao;
    }
}
