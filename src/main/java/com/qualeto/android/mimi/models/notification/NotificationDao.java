/*
 * Keeps the notification index table, whose rows hold a read flag, a type ordinal and a ref id,
 * and pairs it with three detail DAOs over the same database. findAll walks the index and asks the
 * matching detail DAO for each row, dropping rows it cannot resolve. replaceAll clears the index
 * and the detail tables and rewrites them from a list inside one transaction. The type column
 * stores NotificationType ordinals, so reads and writes depend on the enum's order staying the
 * same.
 */
package com.qualeto.android.mimi.models.notification;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.models.entities.NotificationType;
import com.qualeto.android.mimi.models.entities.notification.CircleChangeNotification;
import com.qualeto.android.mimi.models.entities.notification.Notification;
import com.qualeto.android.mimi.models.entities.notification.SecretNotification;
import com.qualeto.android.mimi.models.entities.notification.SurveyNotification;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationDao extends BaseDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationDao.class);

    /**
     * These detail DAOs are built over the same SQLiteDatabase as this one, so their reads and
     * writes take part in the transactions opened here.
     */
    private SecretNotificationDao secretNotificationDao;
    private SurveyNotificationDao surveyNotificationDao;
    private CircleChangeNotificationDao circleChangeNotificationDao;

    public NotificationDao(SQLiteDatabase db) {
        super(db);
        secretNotificationDao = new SecretNotificationDao(db);
        surveyNotificationDao = new SurveyNotificationDao(db);
        circleChangeNotificationDao = new CircleChangeNotificationDao(db);
    }

    /**
     * Errors during the scan are logged and swallowed, and the caller gets whatever was collected
     * before the failure, which may be an empty list.
     */
    public List<Notification> findAll() {
        List<Notification> notifications = new ArrayList<Notification>();

        String sql = getSql("SELECT * FROM ", "notification");
        Cursor cursor = null;
        // The index scan and every detail lookup run inside one transaction, so all of them see
        // the same state of the tables.
        db.beginTransaction();
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                boolean read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
                // The stored integer is used as an index into values(). A value outside the enum's
                // range throws, which ends the loop through the catch below.
                NotificationType notificationType = NotificationType.values()[cursor.getInt(cursor.getColumnIndex("notification_type"))];
                String id = cursor.getString(cursor.getColumnIndex("ref_id"));
                Notification notification = null;
                if (notificationType == NotificationType.SECRET) {
                    notification = secretNotificationDao.findBySecretId(id);
                } else if (notificationType == NotificationType.SURVEY) {
                    notification = surveyNotificationDao.findBySurveyId(id);
                } else if (notificationType == NotificationType.CIRCLE_CHANGE) {
                    notification = circleChangeNotificationDao.findByCircleId(id);
                } else if (notificationType == NotificationType.POLL) {
                    // POLL rows are skipped outright. Any other type not listed here leaves
                    // notification null and is dropped by the check below.
                    continue;
                }
                // The survey and circle change lookups return null when no detail row exists, and
                // then the index row is ignored.
                if (notification != null) {
                    notification.setRead(read);
                    notifications.add(notification);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
        } finally {
            AppUtils.closeCursor(cursor);
            db.endTransaction();
        }
        return notifications;
    }

    /**
     * Matches on ref_id alone. Returns the number of index rows removed, or 0 after a logged
     * failure.
     */
    public int deleteByRefId(NotificationType type, String refId) {
        int result = 0;
        try {
            result = db.delete("notification", "ref_id = ?", new String[]{refId});
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
        }
        return result;
    }

    /**
     * Only SecretNotification instances are written; any other subtype passes through without a
     * database write.
     */
    public void updateNotification(Notification notification) {
        if (notification instanceof SecretNotification) {
            secretNotificationDao.update((SecretNotification) notification);
        }
    }

    /**
     * Clears the index and the secret, survey and circle change detail tables, then writes each
     * notification to the index and to its detail table. Everything runs in one transaction, so a
     * failure keeps the previous contents.
     */
    public void replaceAll(List<Notification> notifications) {
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM notification");
            secretNotificationDao.deleteAll();
            surveyNotificationDao.deleteAll();
            db.execSQL("DELETE FROM circle_change_notification");
            // Each notification gets an index row first and then a detail row in the table that
            // matches its runtime type.
            for (Notification notification : notifications) {
                ContentValues notificationContentValues = toContentValues(notification);
                db.insert("notification", null, notificationContentValues);
                if (notification instanceof SecretNotification) {
                    secretNotificationDao.insert((SecretNotification) notification);
                } else if (notification instanceof SurveyNotification) {
                    surveyNotificationDao.insert((SurveyNotification) notification);
                } else if (notification instanceof CircleChangeNotification) {
                    circleChangeNotificationDao.insert((CircleChangeNotification) notification);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is logged and not rethrown, so callers get no signal that the write
            // failed.
            LOGGER.error(e.toString(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds an index row from the read flag, a type ordinal and a ref id. The survey and circle
     * change types are tested explicitly and anything else is cast to SecretNotification. For
     * example, a CircleChangeNotification for circle "c1" becomes ref_id "c1" with
     * notification_type CIRCLE_CHANGE.ordinal().
     */
    private ContentValues toContentValues(Notification notification) {
        ContentValues contentValues = new ContentValues();
        // SQLite stores a Boolean put as 1 or 0, which matches the == 1 test in findAll.
        contentValues.put("read", notification.isRead());

        String refId;
        NotificationType type;
        if (notification instanceof SurveyNotification) {
            refId = ((SurveyNotification) notification).getSurvey().getId();
            type = NotificationType.SURVEY;
        } else if (notification instanceof CircleChangeNotification) {
            refId = ((CircleChangeNotification) notification).getCircleId();
            type = NotificationType.CIRCLE_CHANGE;
        } else {
            refId = ((SecretNotification) notification).getSecret().getId();
            type = NotificationType.SECRET;
        }
        contentValues.put("notification_type", type.ordinal());
        contentValues.put("ref_id", refId);

        return contentValues;
    }
}
