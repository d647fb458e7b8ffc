/*
 * Maps Secret objects to and from rows of the secret table in SQLite and offers lookup, insert,
 * upsert and delete operations. Reads go through queryById, which left-joins the circle table so
 * that fromCursor can also build the secret's Circle from the same row. Writes go through
 * toContentValues, which stores flags as booleans, enums as ordinals and nested objects as strings
 * through the inherited toJson and fromJson helpers. Batch writes run inside one transaction, so
 * an exception partway rolls the batch back.
 */
package com.qualeto.android.mimi.models.secret;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.CircleDao;
import com.qualeto.android.mimi.models.entities.secret.FeedDisplayReason;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.secret.Sort;

import java.util.List;

public class SecretDao extends BaseDao {
    public SecretDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Reads the current row, so the cursor must already be positioned on a row that includes every
     * column named here.
     */
    public static Secret fromCursor(Cursor cursor) {
        Secret secret = new Secret();
        secret.setId(cursor.getString(cursor.getColumnIndex("secret_id")));
        secret.setContent(cursor.getString(cursor.getColumnIndex("content")));
        secret.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
        secret.setLikedCount(cursor.getLong(cursor.getColumnIndex("liked_count")));
        secret.setDislikedCount(cursor.getLong(cursor.getColumnIndex("disliked_count")));
        secret.setCommentCount(cursor.getLong(cursor.getColumnIndex("comment_count")));
        // Flags come back as integers; only 1 reads as true, and any other value gives false.
        secret.setLikedByCurUser(cursor.getInt(cursor.getColumnIndex("liked_by_cur_user")) == 1);
        secret.setDislikedByCurUser(cursor.getInt(cursor.getColumnIndex("disliked_by_cur_user")) == 1);
        secret.setSubscribed(cursor.getInt(cursor.getColumnIndex("subscribed")) == 1);
        secret.setAllowConversation(cursor.getInt(cursor.getColumnIndex("allow_conversation")) == 1);
        secret.setFloor(cursor.getInt(cursor.getColumnIndex("floor")));
        // The stored value is the Sort ordinal written by toContentValues, so reordering Sort's
        // constants remaps saved rows; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        secret.setSort(Sort.values()[cursor.getInt(cursor.getColumnIndex("sort"))]);
        secret.setHasPrev(cursor.getInt(cursor.getColumnIndex("has_prev")) == 1);
        secret.setHasNext(cursor.getInt(cursor.getColumnIndex("has_next")) == 1);
        secret.setAuthor(cursor.getInt(cursor.getColumnIndex("is_author")) == 1);
        secret.setBlocked(cursor.getInt(cursor.getColumnIndex("blocked")) == 1);
        secret.setStrangerEnabled(cursor.getInt(cursor.getColumnIndex("strangerEnabled")) == 1);
        // The stored string is turned back into a ScopedUser by the inherited fromJson helper.
        secret.setAuthorScopedUser(fromJson(cursor.getString(cursor.getColumnIndex("author_scoped_user")), ScopedUser.class));
        secret.setIsFromFriend(cursor.getInt(cursor.getColumnIndex("is_from_friend")) == 1);
        secret.setDistance(cursor.getString(cursor.getColumnIndex("distance")));

        // A null or empty circle_id leaves the circle unset; otherwise the same cursor is handed
        // to CircleDao.parse to read the joined circle columns.
        String circleId = cursor.getString(cursor.getColumnIndex("circle_id"));
        if (!TextUtils.isEmpty(circleId)) {
            secret.setCircle(CircleDao.parse(cursor));
        }

        // toContentValues stores UNKNOWN's ordinal for a null reason, so reading the row back
        // gives UNKNOWN rather than null; the same reordering risk as sort applies.
        final int displayReasonIndex = cursor.getInt(cursor.getColumnIndex("display_reason"));
        secret.setFeedDisplayReason(FeedDisplayReason.values()[displayReasonIndex]);

        secret.setCanCommentReason(cursor.getInt(cursor.getColumnIndex("can_comment_reason")));

        secret.setImage(fromJson(cursor.getString(cursor.getColumnIndex("image")), Image.class));
        secret.setThumbnail(fromJson(cursor.getString(cursor.getColumnIndex("thumbnail")), Image.class));
        secret.setAuthorOrg(fromJson(cursor.getString(cursor.getColumnIndex("author_org")), Circle.class));

        return secret;
    }

    /**
     * Builds the column map for both insert and update. Keep its keys in step with fromCursor,
     * since a field written here but not read there is lost when the row is loaded again.
     */
    private static ContentValues toContentValues(Secret secret) {
        ContentValues values = new ContentValues();
        values.put("secret_id", secret.getId());
        values.put("content", secret.getContent());
        values.put("image_url", secret.getImageUrl());
        values.put("liked_count", secret.getLikedCount());
        values.put("disliked_count", secret.getDislikedCount());
        values.put("comment_count", secret.getCommentCount());
        // ContentValues stores these booleans as 1 or 0, which matches the == 1 checks in
        // fromCursor.
        values.put("liked_by_cur_user", secret.isLikedByCurUser());
        values.put("disliked_by_cur_user", secret.isDislikedByCurUser());
        values.put("subscribed", secret.isSubscribed());
        values.put("allow_conversation", secret.isAllowConversation());
        values.put("floor", secret.getFloor());
        // Precondition: sort must be non-null, because ordinal() is called without the null check
        // that display_reason gets below.
        values.put("sort", secret.getSort().ordinal());
        values.put("has_prev", secret.hasPrev());
        values.put("has_next", secret.hasNext());
        values.put("is_author", secret.isAuthor());
        values.put("blocked", secret.isBlocked());
        values.put("strangerEnabled", secret.isStrangerEnabled());
        values.put("can_comment_reason", secret.getCanCommentReason());
        values.put("image", toJson(secret.getImage()));
        values.put("thumbnail", toJson(secret.getThumbnail()));
        values.put("author_org", toJson(secret.getAuthorOrg()));
        values.put("author_scoped_user", toJson(secret.getAuthorScopedUser()));
        values.put("is_from_friend", secret.isFromFriend());
        values.put("distance", secret.getDistance());

        final Circle circle = secret.getCircle();
        // Without a circle, circle_id is left out: an insert leaves the column at its default, and
        // an update keeps whatever circle_id the row already had.
        if (circle != null) values.put("circle_id", circle.getId());

        final FeedDisplayReason feedDisplayReason = secret.getFeedDisplayReason();
        values.put("display_reason", feedDisplayReason == null ?
                FeedDisplayReason.UNKNOWN.ordinal() :
                feedDisplayReason.ordinal()
        );
        return values;
    }

    /**
     * Returns null when no row matches; otherwise it builds the Secret from the first row and
     * closes the cursor before returning.
     */
    public Secret findById(String secretId) {
        Cursor cursor = queryById(db, secretId);
        // moveToFirst is harmless on an empty cursor; the count check below decides whether to
        // read the row.
        cursor.moveToFirst();
        Secret secret = null;
        if (cursor.getCount() != 0) {
            secret = fromCursor(cursor);
        }
        AppUtils.closeCursor(cursor);
        return secret;
    }

    /**
     * 仅保存表中不存在的 Secret
     */
    public void insertIfAbsent(List<Secret> secrets) {
        // One transaction covers every lookup and insert, so an exception rolls back all rows
        // added by this call.
        db.beginTransaction();
        try {
            for (Secret secret : secrets) {
                // Runs the full join query just to test whether the id exists; a stored secret is
                // skipped, not updated. With a duplicate id in the list, the first copy is
                // inserted and later copies find it and are skipped.
                Cursor cursor = queryById(db, secret.getId());
                if (cursor.getCount() == 0) {
                    insert(db, secret);
                }
                AppUtils.closeCursor(cursor);
            }
            // Without this call, endTransaction below would roll back the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts every secret in one transaction; an empty list commits nothing. If the list holds
     * duplicate ids, the later entries overwrite the earlier ones.
     */
    public void saveAll(List<Secret> secrets) {
        db.beginTransaction();
        try {
            for (Secret secret : secrets) {
                upsert(db, secret);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A single upsert that opens no transaction of its own.
     */
    public void save(Secret secret) {
        upsert(db, secret);
    }

    /**
     * Removes only the secret row and leaves the joined circle row untouched.
     */
    public void deleteById(String secretId) {
        db.delete("secret", "secret_id = ?", new String[]{secretId});
    }

    private void insert(SQLiteDatabase db, Secret secret) {
        db.insert("secret", null, toContentValues(secret));
    }

    /**
     * Tries an UPDATE keyed on secret_id first and inserts only when no row matched. For example,
     * a new id updates 0 rows and is inserted, while a stored id updates 1 row and is not inserted
     * again.
     */
    private void upsert(SQLiteDatabase db, Secret secret) {
        int rowCount = db.update("secret", toContentValues(secret), "secret_id = ?", new String[]{secret.getId()});
        if (rowCount == 0) {
            insert(db, secret);
        }
    }

    /**
     * The LEFT JOIN keeps secrets with no matching circle, whose circle columns come back null.
     * The id is bound as a query parameter rather than placed into the SQL text.
     */
    private Cursor queryById(SQLiteDatabase db, String secretId) {
        StringBuffer sql = new StringBuffer()
                .append("SELECT * FROM secret s")
                .append(" LEFT JOIN circle c ON s.circle_id = c.circle_id")
                .append(" WHERE s.secret_id = ?");
        return db.rawQuery(sql.toString(), new String[]{secretId});
    }

    /**
     * Empties the secret table only; rows in the circle table stay.
     */
    public void deleteAll() {
        db.delete("secret", null, null);
    }
}
