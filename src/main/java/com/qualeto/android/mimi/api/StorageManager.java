/*
 * Keeps one user's database, opened through a DatabaseManager built from the user name, and
 * seventeen caches: sixteen are built on the writable database and the comment list cache is built
 * without it. All getters share one DatabaseManager, so every database-backed cache writes through
 * the same SQLiteDatabase until close() drops the helper and those sixteen references.
 */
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
    /**
     * Fixed for the manager's life, so a database reopened after close() belongs to the same user.
     */
    private String userName;
    /**
     * Null before the first database-backed getter and again after close().
     */
    private DatabaseManager dbHelper;
    private MessageCache messageCache;
    private ReportCache reportCache;
    private BannedMemberCache bannedMemberCache;
    private SysNotificationCache sysNotificationCache;
    private SessionCache sessionCache;
    private ChatBaseCache chatBaseCache;
    private TopicCache topicCache;
    private PersistedCommentCache persistedCommentCache;
    /**
     * Built without the database, so close() leaves this instance in place and later calls keep
     * returning it.
     */
    private CommentListCache commentListCache;

    private FeedModuleCache feedModuleCache;
    private NotificationCache notificationCache;
    private DraftCache draftCache;
    private SecretCache secretCache;
    private SurveyCache surveyCache;
    private FeedCache feedCache;
    private UserSettingsCache userSettingsCache;
    private CircleCache circleCache;

    public StorageManager(String userName) {
        this.userName = userName;
    }

    /**
     * Only the database helper is released. The database-backed cache fields are cleared with it,
     * and a later getter call creates a new DatabaseManager.
     */
    public void close() {
        // When no database is open, including on a second close(), the call does nothing; the
        // comment list cache is kept either way.
        if (dbHelper != null) {
            // The helper is closed asynchronously before its reference is dropped; any cache a
            // caller still holds keeps the database object it was built with.
            dbHelper.getHelper().closeAsync();
            dbHelper = null;
            messageCache = null;
            reportCache = null;
            bannedMemberCache = null;
            sysNotificationCache = null;
            sessionCache = null;
            chatBaseCache = null;
            topicCache = null;
            persistedCommentCache = null;
            feedModuleCache = null;
            notificationCache = null;
            draftCache = null;
            secretCache = null;
            surveyCache = null;
            feedCache = null;
            userSettingsCache = null;
            circleCache = null;
        }
    }

    /**
     * Goes through getDbHelper on every call, so the first cache built after close() reopens the
     * database.
     */
    private SQLiteDatabase getWritableDatabase() {
        return getDbHelper().getHelper().getWritableDatabase();
    }

    private DatabaseManager getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new DatabaseManager(MainApplication.getInstance(), userName);
        }
        return dbHelper;
    }

    /**
     * As with every database-backed getter here, the first call may open the database, and the
     * same instance is returned until close() clears the field; then a new one is built on the
     * reopened database.
     */
    public MessageCache getMessageCache() {
        if (messageCache == null) {
            messageCache = new MessageCache(getWritableDatabase());
        }
        return messageCache;
    }

    public ReportCache getReportCache() {
        if (reportCache == null) {
            reportCache = new ReportCache(getWritableDatabase());
        }
        return reportCache;
    }

    public BannedMemberCache getBannedMemberCache() {
        if (bannedMemberCache == null) {
            bannedMemberCache = new BannedMemberCache(getWritableDatabase());
        }
        return bannedMemberCache;
    }

    public SysNotificationCache getSysNotificationCache() {
        if (sysNotificationCache == null) {
            sysNotificationCache = new SysNotificationCache(getWritableDatabase());
        }
        return sysNotificationCache;
    }

    public SessionCache getSessionCache() {
        if (sessionCache == null) {
            sessionCache = new SessionCache(getWritableDatabase());
        }
        return sessionCache;
    }

    public ChatBaseCache getChatBaseCache() {
        if (chatBaseCache == null) {
            chatBaseCache = new ChatBaseCache(getWritableDatabase());
        }
        return chatBaseCache;
    }

    public TopicCache getTopicCache() {
        if (topicCache == null) {
            topicCache = new TopicCache(getWritableDatabase());
        }
        return topicCache;
    }

    public PersistedCommentCache getPersistedCommentCache() {
        if (persistedCommentCache == null) {
            persistedCommentCache = new PersistedCommentCache(getWritableDatabase());
        }
        return persistedCommentCache;
    }

    /**
     * The only getter that never opens the database.
     */
    public CommentListCache getCommentListCache() {
        if (commentListCache == null) {
            commentListCache = new CommentListCache();
        }
        return commentListCache;
    }

    public FeedModuleCache getFeedModuleCache() {
        if (feedModuleCache == null) {
            feedModuleCache = new FeedModuleCache(getWritableDatabase());
        }
        return feedModuleCache;
    }

    public NotificationCache getNotificationCache() {
        if (notificationCache == null) {
            notificationCache = new NotificationCache(getWritableDatabase());
        }
        return notificationCache;
    }

    public DraftCache getDraftCache() {
        if (draftCache == null) {
            draftCache = new DraftCache(getWritableDatabase());
        }
        return draftCache;
    }

    public SecretCache getSecretCache() {
        if (secretCache == null) {
            secretCache = new SecretCache(getWritableDatabase());
        }
        return secretCache;
    }

    public SurveyCache getSurveyCache() {
        if (surveyCache == null) {
            surveyCache = new SurveyCache(getWritableDatabase());
        }
        return surveyCache;
    }

    public FeedCache getFeedCache() {
        if (feedCache == null) {
            feedCache = new FeedCache(getWritableDatabase());
        }
        return feedCache;
    }

    /**
     * After close(), callers have to fetch this again to get an instance on the reopened database;
     * a reference they already hold is not updated.
     */
    public UserSettingsCache getUserSettingsCache() {
        if (userSettingsCache == null) {
            userSettingsCache = new UserSettingsCache(getWritableDatabase());
        }
        return userSettingsCache;
    }

    public CircleCache getCircleCache() {
        if (circleCache == null) {
            circleCache = new CircleCache(getWritableDatabase());
        }
        return circleCache;
    }
}
