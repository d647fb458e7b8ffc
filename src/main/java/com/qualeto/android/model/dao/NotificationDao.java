/*
 * Stores one notification row per secret id, with read, about-like and about-comment flags and two
 * counters, and reads them back joined with the secret table. putNotifications replaces the whole
 * table, updateNotification rewrites the rows matching a notification's secret id, and
 * deleteNotificationBySecretId removes them.
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.model.entity.Notification;
import com.qualeto.android.model.entity.Secret;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationDao extends AbsDao {

    private static final Logger logger = LoggerFactory.getLogger(NotificationDao.class);

    private static final String TABLE = "notification";

    private static final String COL_SECRET_ID = "secret_id";
    private static final String COL_READ = "read";
    private static final String COL_ABOUT_LIKE = "about_like";
    private static final String COL_ABOUT_COMMENT = "about_comment";

    private static final String COL_NUM_ABOUT_LIKE = "num_about_like";
    private static final String COL_NUM_ABOUT_COMMENT = "num_about_comment";

    public List<Notification> getNotifications() {
        List<Notification> notifications = new ArrayList<Notification>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(TABLE).append(" n");
        sql.append(" INNER JOIN ").append("secret").append(" s");
        sql.append(" ON ").append("n.").append(COL_SECRET_ID);
        sql.append(" = ").append("s.").append("secret_id");

        // Because of the inner join, only notifications whose secret row exists are returned, in
        // SQLite's row order.
        cursor = db.rawQuery(sql.toString(), null);
        while (cursor.moveToNext()) {
            // Flags are written from Java booleans, which Android stores as 1 or 0, and only 1
            // reads back as true.
            boolean read = (cursor.getInt(cursor.getColumnIndex(COL_READ)) == 1);
            boolean aboutLike = (cursor.getInt(cursor
                    .getColumnIndex(COL_ABOUT_LIKE)) == 1);
            boolean aboutComment = (cursor.getInt(cursor
                    .getColumnIndex(COL_ABOUT_COMMENT)) == 1);
            int numOfLike = cursor.getInt(cursor.getColumnIndex(COL_NUM_ABOUT_LIKE));
            int numOfComment = cursor.getInt(cursor.getColumnIndex(COL_NUM_ABOUT_COMMENT));

            Notification n = new Notification();
            // The secret columns come from the same joined row, so SecretDao.parse reads them at
            // this cursor position.
            n.setSecret(SecretDao.parse(new Secret(), cursor));
            n.setRead(read);
            n.setAboutLike(aboutLike);
            n.setAboutComment(aboutComment);
            n.setNumAboutLike(numOfLike);
            n.setNumAboutComment(numOfComment);
            notifications.add(n);
        }
        close();
        return notifications;
    }

    /**
     * Returns the number of rows deleted, or 0 when the delete throws after logging the error. A
     * failure and an absent row therefore both give 0.
     */
    public int deleteNotificationBySecretId(String secretId) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.delete(TABLE, COL_SECRET_ID + " " +
                    "= ?", new String[]{secretId});
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return 0;
        } finally {
            close();
        }
    }

    /**
     * Writes every column from getValues, the secret id included, into rows whose secret_id equals
     * the notification's secret id. Nothing changes when no row matches.
     */
    public void updateNotification(Notification notification) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_SECRET_ID).append(" = ?");

        db.update(TABLE, getValues(notification), whereClause.toString(),
                new String[]{String.valueOf(notification.getSecret().getId())});
        close();
    }

    public void putNotifications(List<Notification> notifications) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The delete and the inserts share one transaction. If any step throws, the exception is
        // logged, setTransactionSuccessful is skipped, and the old rows are kept.
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + TABLE);
            for (Notification notification : notifications) {
                db.insert(TABLE, null, getValues(notification));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logger.error(e.toString(), e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    private ContentValues getValues(Notification notification) {
        ContentValues values = new ContentValues();
        values.put(COL_SECRET_ID, notification.getSecret().getId());
        values.put(COL_READ, notification.isRead());
        values.put(COL_ABOUT_LIKE, notification.isAboutLike());
        values.put(COL_ABOUT_COMMENT, notification.isAboutComment());
        values.put(COL_NUM_ABOUT_LIKE, notification.getNumAboutLike());
        values.put(COL_NUM_ABOUT_COMMENT, notification.getNumAboutComment());
        return values;
    }
}
