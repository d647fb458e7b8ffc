/*
 * Keeps one feed_module row per feed type and feed type id, holding a min and max time, a
 * timestamp and extra text. save inserts or updates the row for a module's key. find reads the row
 * back, or returns a fresh module for that key when none is stored. All of these queries build
 * their key match through typeSelection.
 */
package com.qualeto.android.mimi.models.secret;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;

public class FeedModuleDao extends BaseDao {

    public FeedModuleDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Looks up the key first and then inserts or updates, so saving the same key twice leaves one
     * row. The lookup and the write are not wrapped in a transaction.
     */
    public void save(FeedModule feedModule) {
        Cursor cursor = null;
        try {
            cursor = queryByType(feedModule.getFeedType(), feedModule.getFeedTypeId());
            if (cursor.getCount() == 0) {
                insert(feedModule);
            } else {
                cursor.moveToPosition(0);
                update(feedModule);
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Never returns null. With no stored row, the result is new FeedModule(feedType, feedTypeId)
     * with whatever defaults that constructor sets; with several rows, only the first is read.
     */
    public FeedModule find(FeedType feedType, String feedTypeId) {
        Cursor cursor = queryByType(feedType, feedTypeId);
        FeedModule feedModule = new FeedModule(feedType, feedTypeId);
        if (cursor.moveToNext()) {
            feedModule = fromCursor(cursor);
        }
        AppUtils.closeCursor(cursor);
        return feedModule;
    }

    private void insert(FeedModule feedModule) {
        db.insert("feed_module", null, toContentValues(feedModule));
    }

    private void update(FeedModule feedModule) {
        db.update("feed_module", toContentValues(feedModule), typeSelection(feedModule.getFeedType(), feedModule.getFeedTypeId()), null);
    }

    private Cursor queryByType(FeedType feedType, String feedTypeId) {
        return db.rawQuery(getSql("SELECT * FROM ", "feed_module", " WHERE ", typeSelection(feedType, feedTypeId)), null);
    }

    private String typeSelection(FeedType type, String uuid) {
        // A null uuid is matched as the empty string, so find(T, null) looks for feed_type_id =''.
        return getSql("feed_type", " ='", type.name(), "' AND ", "feed_type_id", " =", DatabaseUtils.sqlEscapeString(uuid == null ? "" : uuid));
    }

    private static FeedModule fromCursor(Cursor c) {
        FeedModule feedModule = new FeedModule();
        feedModule.setFeedType(FeedType.valueOf(c.getString(c.getColumnIndex("feed_type"))));
        feedModule.setFeedTypeId(c.getString(c.getColumnIndex("feed_type_id")));
        feedModule.setMinTime(c.getLong(c.getColumnIndex("min_time")));
        feedModule.setMaxTime(c.getLong(c.getColumnIndex("max_time")));
        feedModule.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
        feedModule.setExtra(c.getString(c.getColumnIndex("extra")));
        return feedModule;
    }

    private ContentValues toContentValues(FeedModule feedModule) {
        ContentValues contentValues = new ContentValues();
        // The type is stored by enum name, which fromCursor maps back through valueOf.
        contentValues.put("feed_type", feedModule.getFeedType().name());
        contentValues.put("feed_type_id", feedModule.getFeedTypeId());
        contentValues.put("timestamp", feedModule.getTimestamp());
        contentValues.put("min_time", feedModule.getMinTime());
        contentValues.put("max_time", feedModule.getMaxTime());
        contentValues.put("extra", feedModule.getExtra());
        return contentValues;
    }
}
