/*
 * Caches feed items in the feed table, grouped by a feed type name and a feed type id. findByType
 * returns one group with the newest items first by order_time. upsertAll writes only visible items
 * in a single transaction, inserting new ones and updating stored ones by row id. Display reasons
 * are stored as enum ordinals and the feed and item types as enum names, so renaming or reordering
 * those enums changes how stored rows read back.
 */
package com.qualeto.android.mimi.models.secret;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.FeedListBuilder;
import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedDisplayReason;
import com.qualeto.android.mimi.models.entities.secret.FeedType;

import java.util.ArrayList;
import java.util.List;

public class FeedDao extends BaseDao {

    public FeedDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * A row whose feed_type or item_type name no longer matches an enum constant makes valueOf
     * throw; the cursor is still closed by the finally block.
     */
    public List<Feed> findByType(FeedType type, String uuid) {
        List<Feed> feeds = new ArrayList<Feed>();
        Cursor cursor = db.rawQuery(getSql("SELECT * FROM ", "feed", " WHERE ", typeSelection(type, uuid), " ORDER BY ", "order_time", " DESC"), null);
        try {
            while (cursor.moveToNext()) {
                feeds.add(fromCursor(cursor));
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return feeds;
    }

    public void deleteAll() {
        db.delete("feed", null, null);
    }

    /**
     * An id of -1 marks a feed that was never stored, and it is inserted and given its new row id.
     * A feed with an id is updated if that row exists; if the row is gone it is inserted again and
     * takes the fresh id from insert. Feeds that are not visible are skipped, so any stored row
     * for them stays unchanged. Exceptions propagate after the transaction rolls back.
     */
    public void upsertAll(List<Feed> feeds) {
        db.beginTransaction();
        try {
            for (Feed feed : feeds) {
                if (!FeedListBuilder.isFeedVisible(feed)) {
                    continue;
                }
                if (feed.getId() == -1) {
                    insertFeed(feed);
                } else {
                    Cursor cursor = findById(feed.getId());
                    if (cursor.getCount() == 0) {
                        insertFeed(feed);
                    } else {
                        cursor.moveToPosition(0);
                        updateFeed(feed);
                    }
                    AppUtils.closeCursor(cursor);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteBySecretId(String secretId) {
        // Removes secret items whose extra column holds the given secret id, matching the item
        // type by enum name with bound arguments.
        db.delete("feed", getSql("item_type", " = ? AND ", "extra", " = ?"), new String[]{Feed.FeedItemType.SECRET.name(), secretId});
    }

    public void deleteByType(FeedType feedType, String uuid) {
        db.delete("feed", typeSelection(feedType, uuid), null);
    }

    private void insertFeed(Feed feed) {
        ContentValues contentValues = toContentValues(feed);
        // insert returns the new row id, or -1 on error, and that value becomes the feed's id.
        long id = db.insert("feed", null, contentValues);
        feed.setId(id);
    }

    private Cursor findById(long id) {
        return db.rawQuery(getSql("SELECT * FROM ", "feed", " WHERE ", "id", " = ", id), null);
    }

    private void updateFeed(Feed feed) {
        ContentValues contentValues = toContentValues(feed);
        db.update("feed", contentValues, getSql("id", " = ", feed.getId()), null);
    }

    /**
     * Builds the clause that selects one group. For a type named T and uuid "ab" it gives
     * feed_type ='T' AND feed_type_id ='ab'. A null uuid turns into the text "null" through
     * String.valueOf before escaping.
     */
    private String typeSelection(FeedType type, String uuid) {
        return getSql("feed_type", " ='", type.name(), "' AND ", "feed_type_id", " =", DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));
    }

    private static Feed fromCursor(Cursor c) {
        Feed feed = new Feed();
        feed.setId(c.getLong(c.getColumnIndex("id")));
        feed.setFeedType(FeedType.valueOf(c.getString(c.getColumnIndex("feed_type"))));
        feed.setFeedTypeId(c.getString(c.getColumnIndex("feed_type_id")));
        feed.setOrderTime(c.getLong(c.getColumnIndex("order_time")));
        feed.setFeedItemType(Feed.FeedItemType.valueOf(c.getString(c.getColumnIndex("item_type"))));
        feed.setSource(c.getString(c.getColumnIndex("source")));
        feed.setExtra(c.getString(c.getColumnIndex("extra")));
        // display_reason holds an ordinal written by toContentValues, where a null reason was
        // stored as UNKNOWN.
        int idx = c.getInt(c.getColumnIndex("display_reason"));
        feed.setFeedDisplayReason(FeedDisplayReason.values()[idx]);
        return feed;
    }

    private ContentValues toContentValues(Feed feed) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("feed_type", feed.getFeedType().name());
        contentValues.put("feed_type_id", feed.getFeedTypeId());
        contentValues.put("order_time", feed.getOrderTime());
        contentValues.put("item_type", feed.getFeedItemType().name());
        contentValues.put("source", feed.getSource());
        contentValues.put("extra", feed.getExtra());
        FeedDisplayReason reason = feed.getFeedDisplayReason();
        // A null reason falls back to UNKNOWN's ordinal, so fromCursor always finds an index
        // inside values().
        contentValues.put("display_reason", reason == null ? FeedDisplayReason.UNKNOWN.ordinal() : reason.ordinal());
        return contentValues;
    }
}
