/*
 * Keeps the link tables that tie feed rows to a topic (topic_feed) or to an organization
 * (org_feed), and reads secrets back through those links. The read methods join a link table with
 * feed and secret, and FeedDao.parse turns each row into a Feed, of which only the Secret is kept.
 * The createOrUpdate methods add link rows for given feed ids. The delete methods remove the feed
 * rows reached through a topic's or organization's links.
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.entity.Feed;
import com.qualeto.android.model.entity.Secret;

import java.util.ArrayList;
import java.util.List;

public class DiscoverSecretDao extends AbsDao {
    private static final String TABLE_TOPIC_FEED = "topic_feed";
    private static final String TABLE_ORG_FEED = "org_feed";
    private static final String COL_TOPIC_ID = "topic_id";
    private static final String COL_ORG_ID = "org_id";
    private static final String COL_FEED_ID = "feed_id";

    /**
     * according topic id found all secret
     */
    public List<Secret> get(String topicId) {
        List<Secret> secrets = new ArrayList<Secret>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // INNER JOIN
        cursor = db
                .rawQuery(
                        "SELECT * FROM "
                                + TABLE_TOPIC_FEED
                                + " tf INNER JOIN "
                                + "feed"
                                + " f ON tf."
                                + COL_FEED_ID
                                + " = f."
                                + "id"
                                + " INNER JOIN "
                                + "secret"
                                + " s ON f."
                                + "secret_id"
                                + " = s."
                                + "secret_id"
                                + " WHERE tf." + COL_TOPIC_ID + " = ?"

                        , new String[]{String.valueOf(topicId)});

        // Each joined row carries both feed and secret columns, so FeedDao.parse builds the Secret
        // from the same row and copies the feed's source onto it. A topic with no links yields an
        // empty list.
        while (cursor.moveToNext()) {
            Feed feed = FeedDao.parse(cursor);
            secrets.add(feed.getSecret());
        }
        close();
        return secrets;
    }

    /**
     * Returns the secrets whose feeds are linked to orgId in org_feed and have type ORGANIZATION.
     * The join with organization drops links whose organization row is absent; its columns are
     * fetched but not read.
     */
    public List<Secret> getOrgSecrets(String orgId) {
        List<Secret> secrets = new ArrayList<Secret>();

        // The type column holds the FeedType ordinal, so reordering FeedType would change which
        // rows match.
        int feedType = FeedType.ORGANIZATION.ordinal();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // INNER JOIN
        cursor = db.rawQuery("SELECT * FROM " + TABLE_ORG_FEED + " of INNER JOIN " + "feed"
                + " f ON of.feed_id = f.id INNER JOIN " + "secret" + " s ON f.secret_id = s.secret_id " +
                "INNER JOIN " + "organization" + " o ON of.org_id = o.org_id WHERE of.org_id = ?" +
                " AND f.type = " + feedType, new String[]{String.valueOf(orgId)});

        while (cursor.moveToNext()) {
            Feed feed = FeedDao.parse(cursor);
            secrets.add(feed.getSecret());
        }
        close();

        return secrets;
    }

    /**
     * Adds a topic_feed row only for feed ids not yet linked to topicId; existing pairs are left
     * alone. Example: link 5 exists and feedIds is [5, 7, 7]. Then 5 is skipped, the first 7 is
     * inserted, and the second 7 is skipped because the lookup runs in the same transaction and
     * sees the new row.
     */
    public void createOrUpdate(String topicId, List<Long> feedIds) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // If a query or insert throws, setTransactionSuccessful is never reached and
        // endTransaction rolls back every link added in this call.
        db.beginTransaction();
        try {
            for (long feedId : feedIds) {
                Cursor c = query(db, topicId, feedId);

                if (c.getCount() == 0) {
                    save(db, topicId, feedId);
                }
                c.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    /**
     * Same rules as createOrUpdate, applied to org_feed and an organization id.
     */
    public void createOrUpdateByOrgId(String orgId, List<Long> feedIds) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            for (long feedId : feedIds) {
                Cursor c = queryByOrgId(db, orgId, feedId);
                if (c.getCount() == 0) {
                    saveOrgSecrets(db, orgId, feedId);
                }
                c.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    /**
     * This statement deletes only from feed: the feed rows that topicId's links point at.
     */
    public void deleteByTopicId(String topicId) {
        String deleteFeedSql = "DELETE FROM " + "feed"
                + " WHERE " + "id" + " in (SELECT tf." + COL_FEED_ID + " FROM " + TABLE_TOPIC_FEED + " tf WHERE tf." + COL_TOPIC_ID + " = ?)";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(deleteFeedSql, new Object[]{String.valueOf(topicId)});
        close();


    }

    /**
     * Same as deleteByTopicId, for feeds reached through orgId's org_feed rows.
     */
    public void deleteByOrgId(String orgId) {
        String deleteFeedSql = "DELETE FROM " + "feed"
                + " WHERE " + "id" + " in (SELECT of." + COL_FEED_ID + " FROM " + TABLE_ORG_FEED + " of WHERE of." + COL_ORG_ID + " = ?)";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(deleteFeedSql, new Object[]{String.valueOf(orgId)});
        close();
    }

    private ContentValues getValues(String topicId, long feedId) {
        ContentValues values = new ContentValues();
        values.put(COL_FEED_ID, feedId);
        values.put(COL_TOPIC_ID, topicId);

        return values;
    }

    private ContentValues getOrgValues(String orgId, long feedId) {
        ContentValues values = new ContentValues();
        values.put(COL_FEED_ID, feedId);
        values.put(COL_ORG_ID, orgId);

        return values;
    }

    private void save(SQLiteDatabase db, String topicId, long feedId) {
        db.insert(TABLE_TOPIC_FEED, null, getValues(topicId, feedId));
    }

    private void saveOrgSecrets(SQLiteDatabase db, String orgId, long feedId) {
        db.insert(TABLE_ORG_FEED, null, getOrgValues(orgId, feedId));
    }

    /**
     * Callers use only getCount() as an existence test for the (feedId, topicId) pair, and they
     * close the cursor themselves.
     */
    private Cursor query(SQLiteDatabase db, String topicId, long feedId) {
        StringBuffer sql = new StringBuffer();

        sql.append("SELECT * FROM ");
        sql.append(TABLE_TOPIC_FEED);
        sql.append(" WHERE ");
        sql.append(COL_FEED_ID).append(" = ? AND ");
        sql.append(COL_TOPIC_ID).append(" = ?");

        return db.rawQuery(sql.toString(),
                new String[]{String.valueOf(feedId), topicId});
    }

    private Cursor queryByOrgId(SQLiteDatabase db, String orgId, long feedId) {
        StringBuffer sql = new StringBuffer();

        sql.append("SELECT * FROM ");
        sql.append(TABLE_ORG_FEED);
        sql.append(" WHERE ");
        sql.append(COL_FEED_ID).append(" = ? AND ");
        sql.append(COL_ORG_ID).append(" = ?");

        return db.rawQuery(sql.toString(),
                new String[]{String.valueOf(feedId), orgId});
    }

}
