/*
 * Maps Secret entities to and from rows of the "secret" table, matched by the secret_id column.
 * The static parse and getValues convert between a cursor row and ContentValues, and the instance
 * methods use them to read one secret by id, insert, upsert or delete. The list methods each run
 * inside one transaction, and the private create, createOrUpdate and queryBySecretId helpers take
 * the open database so those loops can share it.
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.model.domain.Sort;
import com.qualeto.android.model.entity.FeedDisplayReason;
import com.qualeto.android.model.entity.Secret;

import java.util.List;

public class SecretDao extends AbsDao {
    public static final String TABLE = "secret";
    private static final String COL_SECRET_ID = "secret_id";
    private static final String COL_CONTENT = "content";
    private static final String COL_IMAGE_URL = "image_url";
    private static final String COL_LIKED_COUNT = "liked_counts";
    private static final String COL_COMMENT_COUNT = "comment_counts";
    private static final String COL_LIKED_BY_USER = "liked_by_cur_user";
    private static final String COL_CAN_COMMENT = "can_comment";
    private static final String COL_SUBSCRIBED = "subscribed";
    private static final String COL_REMAIN_TIME = "remain_time_in_ms";
    private static final String COL_LAST_CAL_REMAIN_TIME = "last_cal_remain_time_in_ms";
    private static final String COL_TOTAL_TIME = "total_time_in_ms";
    private static final String COL_ALLOW_CONVERSATION = "allow_conversation";
    private static final String COL_FLOOR = "floor";
    private static final String COL_SORT = "sort";
    private static final String COL_HAS_PREV = "has_prev";
    private static final String COL_HAS_NEXT = "has_next";
    private static final String COL_IS_AUTHOR = "is_author";
    private static final String COL_FEED_DISPLAY_REASON = "display_reason";

    /**
     * Fills the given Secret from the cursor's current row and returns that same object; the
     * cursor must already be positioned on a row.
     */
    public static Secret parse(Secret secret, Cursor cursor) {
        secret.setId(cursor.getString(cursor.getColumnIndex(COL_SECRET_ID)));
        secret.setContent(cursor.getString(cursor.getColumnIndex(COL_CONTENT)));
        secret.setImageUrl(cursor.getString(cursor.getColumnIndex(COL_IMAGE_URL)));
        secret.setLikedCounts(cursor.getLong(cursor.getColumnIndex(COL_LIKED_COUNT)));
        secret.setCommentCounts(cursor.getLong(cursor.getColumnIndex(COL_COMMENT_COUNT)));
        secret.setLikedByCurUser(cursor.getInt(cursor.getColumnIndex(COL_LIKED_BY_USER)) == 1);
        secret.setCanComment(cursor.getInt(cursor.getColumnIndex(COL_CAN_COMMENT)) == 1);
        secret.setSubscribed(cursor.getInt(cursor.getColumnIndex(COL_SUBSCRIBED)) == 1);
        secret.setRemainTimeInMs(cursor.getLong(cursor.getColumnIndex(COL_REMAIN_TIME)));
        secret.setLastCalRemainTimeInMs(cursor.getLong(cursor.getColumnIndex(COL_LAST_CAL_REMAIN_TIME)));
        secret.setTotalTimeInMs(cursor.getLong(cursor.getColumnIndex(COL_TOTAL_TIME)));
        secret.setAllowConversation(cursor.getInt(cursor.getColumnIndex(COL_ALLOW_CONVERSATION)) == 1);
        secret.setFloor(cursor.getInt(cursor.getColumnIndex(COL_FLOOR)));
        // Sort and the display reason are stored as enum ordinals, so reordering or inserting
        // constants in either enum changes what existing rows mean, and a stored number past the
        // last constant throws ArrayIndexOutOfBoundsException.
        secret.setSort(Sort.values()[cursor.getInt(cursor.getColumnIndex(COL_SORT))]);
        secret.setHasPrev(cursor.getInt(cursor.getColumnIndex(COL_HAS_PREV)) == 1);
        secret.setHasNext(cursor.getInt(cursor.getColumnIndex(COL_HAS_NEXT)) == 1);
        secret.setAuthor(cursor.getInt(cursor.getColumnIndex(COL_IS_AUTHOR)) == 1);
        int reason = cursor.getInt(cursor.getColumnIndex(COL_FEED_DISPLAY_REASON));
        secret.setFeedDisplayReason(FeedDisplayReason.values()[reason]);
        return secret;
    }

    /**
     * Builds the column values for one secret, the inverse of parse. Boolean fields are put as
     * Boolean values, which SQLite keeps as 1 or 0 to match the == 1 checks in parse. getSort()
     * must not return null, since its ordinal is taken directly.
     */
    public static ContentValues getValues(Secret secret) {
        ContentValues values = new ContentValues();
        values.put(COL_SECRET_ID, secret.getId());
        values.put(COL_CONTENT, secret.getContent());
        values.put(COL_IMAGE_URL, secret.getImageUrl());
        values.put(COL_LIKED_COUNT, secret.getLikedCounts());
        values.put(COL_COMMENT_COUNT, secret.getCommentCounts());
        values.put(COL_LIKED_BY_USER, secret.isLikedByCurUser());
        values.put(COL_CAN_COMMENT, secret.canComment());
        values.put(COL_SUBSCRIBED, secret.isSubscribed());
        values.put(COL_REMAIN_TIME, secret.getRemainTimeInMs());
        values.put(COL_LAST_CAL_REMAIN_TIME, secret.getLastCalRemainTimeInMs());
        values.put(COL_TOTAL_TIME, secret.getTotalTimeInMs());
        values.put(COL_ALLOW_CONVERSATION, secret.isAllowConversation());
        values.put(COL_FLOOR, secret.getFloor());
        values.put(COL_SORT, secret.getSort().ordinal());
        values.put(COL_HAS_PREV, secret.hasPrev());
        values.put(COL_HAS_NEXT, secret.hasNext());
        values.put(COL_IS_AUTHOR, secret.isAuthor());
        FeedDisplayReason reason = secret.getFeedDisplayReason();
        // A missing reason is stored as UNKNOWN's ordinal, so a row written here reads back as
        // UNKNOWN rather than null.
        values.put(COL_FEED_DISPLAY_REASON, reason == null ? FeedDisplayReason.UNKNOWN.ordinal() : reason.ordinal());
        return values;
    }

    /**
     * Returns the first row whose secret_id matches, or null when none does.
     */
    public Secret querySecretById(String secretId) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        this.cursor = this.queryBySecretId(db, secretId);
        // A fresh cursor sits before its first row, so it is moved there before parse; the count
        // check keeps parse from reading an empty result.
        this.cursor.moveToFirst();
        Secret secret = null;
        if (this.cursor.getCount() != 0) {
            secret = parse(new Secret(), cursor);
        }
        this.close();
        return secret;
    }

    /**
     * Inserts only secrets whose id is not stored yet; existing rows are left unchanged. Each
     * lookup runs on the same database inside the transaction, so a repeated id later in the list
     * sees the row inserted for its first occurrence: [a, b, a] inserts a and b once.
     */
    public void create(List<Secret> secrets) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Secret secret : secrets) {
                this.cursor = this.queryBySecretId(db, secret.getId());
                if (this.cursor.getCount() == 0) {
                    this.create(db, secret);
                }
                // Each lookup cursor is closed inside the loop because the field is overwritten on
                // the next pass.
                this.cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Upserts each secret in one transaction; if any write throws, endTransaction runs without the
     * success mark and the batch is rolled back.
     */
    public void createOrUpdate(List<Secret> secrets) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Secret secret : secrets) {
                this.createOrUpdate(db, secret);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public void createOrUpdate(Secret targetSecret) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        this.createOrUpdate(db, targetSecret);
        this.close();
    }

    /**
     * Deletes every row with this id; an id that is not stored deletes nothing.
     */
    public void deleteById(String secretId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(TABLE, COL_SECRET_ID + " = ?", new String[]{secretId});
        this.close();
    }


    /**
     * Plain insert with no existence check, unlike create(List) and createOrUpdate.
     */
    public void add(Secret secret) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.insert(TABLE, null, getValues(secret));
        this.close();
    }

    private void create(SQLiteDatabase db, Secret secret) {
        db.insert(TABLE, null, getValues(secret));
    }

    /**
     * Tries an update first and inserts only when no row matched: a new id makes update return 0
     * and triggers the insert, while a stored id returns 1 and stops there.
     */
    private void createOrUpdate(SQLiteDatabase db, Secret secret) {
        int result = db.update(TABLE, getValues(secret), COL_SECRET_ID + " = ?",
                new String[]{secret.getId()});

        if (result == 0) {
            this.create(db, secret);

        }
    }

    /**
     * The id is bound as a "?" argument rather than joined into the SQL text.
     */
    private Cursor queryBySecretId(SQLiteDatabase db, String secretId) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ");
        sql.append(TABLE);
        sql.append(" WHERE " + COL_SECRET_ID + " = ?");
        return db.rawQuery(sql.toString(), new String[]{secretId});
    }
}
