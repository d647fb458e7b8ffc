/*
 * Stores system notifications in the sys_notification table of the database handle that BaseDao
 * holds as db. toValues and toNotification map a SysNotification to and from a row. loadAll reads
 * every row, newest first. save and saveAll upsert by id: they query for the id, then insert or
 * update. saveAll runs its whole batch in one transaction and lets exceptions reach the caller,
 * while save and deleteAll catch and log them.
 */
package com.qualeto.android.mimi.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.entities.SysNotification;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysNotificationDao extends BaseDao {

    private static final Logger logger = LoggerFactory.getLogger(SysNotificationDao.class);

    public SysNotificationDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Builds the column map used by both insert and update. The boolean read flag is stored as 1
     * or 0. The id is included, so an update rewrites the key with the value it matched on.
     */
    private ContentValues toValues(SysNotification sysNotification) {
        ContentValues values = new ContentValues();
        values.put("id", sysNotification.getId());
        values.put("title", sysNotification.getTitle());
        values.put("content", sysNotification.getContent());
        values.put("read", sysNotification.isRead() ? 1 : 0);
        values.put("create_time", sysNotification.getCreateTime());
        return values;
    }

    /**
     * Reverses toValues. Any nonzero read column gives true. Columns are looked up by name, so the
     * queries feeding this must return all five columns.
     */
    private SysNotification toNotification(Cursor cursor) {
        return new SysNotification(
                cursor.getString(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("content")),
                cursor.getInt(cursor.getColumnIndex("read")) != 0,
                cursor.getLong(cursor.getColumnIndex("create_time")));
    }

    /**
     * Returns every stored notification ordered by create_time descending, so index 0 is the most
     * recent. An empty table gives an empty list, not null.
     */
    public List<SysNotification> loadAll() {
        List<SysNotification> notifications = new ArrayList<SysNotification>();
        String sql = getSql("SELECT * FROM ", "sys_notification", " ORDER BY ", "create_time", " DESC");
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            SysNotification sysNotification = toNotification(cursor);
            notifications.add(sysNotification);
        }
        AppUtils.closeCursor(cursor);
        return notifications;
    }

    /**
     * Upserts each notification inside one transaction. If any row throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back the whole list, and the
     * exception reaches the caller.
     */
    public void saveAll(List<SysNotification> sysNotificationList) {
        db.beginTransaction();
        try {
            for (SysNotification sysNotification : sysNotificationList) {
                Cursor cursor = queryById(db, sysNotification);
                // A count of zero means no row has this id yet, so the notification is inserted;
                // otherwise the existing row is rewritten in place.
                if (cursor.getCount() == 0) {
                    insertNotification(db, sysNotification);
                } else {
                    cursor.moveToPosition(0);
                    updateNotification(db, sysNotification);
                }
                AppUtils.closeCursor(cursor);
            }
            // This must run after the loop and before endTransaction; without it the finally block
            // rolls back every write of the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts one row by the same insert-or-update rule as saveAll, but with no explicit
     * transaction. Any exception is logged and swallowed, so the caller cannot tell a failed save
     * from a successful one.
     */
    public void save(SysNotification sysNotification) {
        Cursor cursor = null;
        try {
            cursor = queryById(db, sysNotification);
            if (cursor.getCount() == 0) {
                insertNotification(db, sysNotification);
            } else {
                cursor.moveToPosition(0);
                updateNotification(db, sysNotification);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Passing null as the where clause deletes every row. Returns the number of rows removed, or 0
     * after logging a failure.
     */
    public int deleteAll() {
        int count = 0;
        try {
            count = db.delete("sys_notification", null, null);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return count;
    }

    private void insertNotification(SQLiteDatabase db, SysNotification sysNotification) {
        db.insert("sys_notification", null, toValues(sysNotification));
    }

    /**
     * The id is bound to the ? placeholder as an argument, not written into the SQL text.
     */
    private Cursor queryById(SQLiteDatabase db, SysNotification notification) {
        String sql = getSql("SELECT * FROM ", "sys_notification", " WHERE ", "id", " = ?");
        return db.rawQuery(sql, new String[] {notification.getId()});
    }

    /**
     * Matches on id with the value bound as an argument, so only this notification's row is
     * rewritten.
     */
    private void updateNotification(SQLiteDatabase db, SysNotification sysNotification) {
        String where = getSql("id", " = ?");
        db.update("sys_notification", toValues(sysNotification), where, new String[] {sysNotification.getId()});
    }
}
