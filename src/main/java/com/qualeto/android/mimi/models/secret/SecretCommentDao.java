/*
 * Caches comments per secret in the comment table and marks hot comments through a hot_comment
 * table that links a secret id to a comment id. findBySecretId returns both lists in a map keyed
 * by CommentListType, reading hot comments by joining hot_comment to comment. replaceBySecretId
 * writes both lists back in one transaction. Booleans are stored as 0 or 1, the comment time as
 * epoch milliseconds, and scoped users and nested replies as JSON.
 */
package com.qualeto.android.mimi.models.secret;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.CommentListType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecretCommentDao extends BaseDao {

    /**
     * One shared TypeReference lets the replies column decode to List<Comment>; it holds no
     * mutable state.
     */
    private static final TypeReference<List<Comment>> COMMENT_LIST_TYPE_REF = new TypeReference<List<Comment>>() {
    };

    /**
     * Every comment read back is marked SUCCESS, whatever its stored columns hold. Each flag reads
     * as true only when its stored integer is exactly 1.
     */
    public static Comment fromCursor(Cursor c) {
        Comment comment = new Comment();
        comment.setId(c.getString(c.getColumnIndex("id")));
        comment.setContent(c.getString(c.getColumnIndex("content")));
        // comment_time holds milliseconds since the epoch, written by getTime() in
        // toContentValues.
        comment.setCommentTime(new Date(c.getLong(c.getColumnIndex("comment_time"))));
        comment.setFloor(c.getInt(c.getColumnIndex("floor")));
        comment.setLikedCount(c.getLong(c.getColumnIndex("liked_count")));
        comment.setDislikedCount(c.getLong(c.getColumnIndex("disliked_count")));
        comment.setLikedByCurUser(c.getInt(c.getColumnIndex("liked_by_user")) == 1);
        comment.setDislikedByCurUser(c.getInt(c.getColumnIndex("disliked_by_user")) == 1);
        comment.setSecretAuthor(c.getInt(c.getColumnIndex("is_secret_author")) == 1);
        comment.setCanDelete(c.getInt(c.getColumnIndex("can_delete")) == 1);
        comment.setBlocked(c.getInt(c.getColumnIndex("is_blocked")) == 1);
        comment.setAllowConversation(c.getInt(c.getColumnIndex("allow_conversation")) == 1);
        comment.setIsFromCircle(c.getInt(c.getColumnIndex("is_from_circle")) == 1);
        comment.setSource(c.getString(c.getColumnIndex("source")));

        comment.setScopedUser(fromJson(c.getString(c.getColumnIndex("scoped_user")), ScopedUser.class));
        comment.setRepliedScopedUser(fromJson(c.getString(c.getColumnIndex("replied_scoped_user")), ScopedUser.class));
        comment.setReplyCount(c.getLong(c.getColumnIndex("reply_count")));
        // Replies are full Comment objects nested inside the JSON, not references to other comment
        // rows.
        comment.setReplies(fromJson(c.getString(c.getColumnIndex("replies")), COMMENT_LIST_TYPE_REF));

        comment.setStatus(Comment.CommentStatus.SUCCESS);

        return comment;
    }

    /**
     * getCommentTime() must be non-null, since getTime() is called on it. Each boolean is written
     * as 1 or 0 to match the == 1 tests in fromCursor.
     */
    public static ContentValues toContentValues(String secretId, Comment comment) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", comment.getId());
        contentValues.put("secret_id", secretId);
        contentValues.put("content", comment.getContent());
        contentValues.put("comment_time", comment.getCommentTime().getTime());
        contentValues.put("floor", comment.getFloor());
        contentValues.put("liked_count", comment.getLikedCount());
        contentValues.put("disliked_count", comment.getDislikedCount());
        contentValues.put("liked_by_user", comment.isLikedByCurUser() ? 1 : 0);
        contentValues.put("disliked_by_user", comment.isDislikedByCurUser() ? 1 : 0);
        contentValues.put("is_secret_author", comment.isSecretAuthor() ? 1 : 0);
        contentValues.put("can_delete", comment.isCanDelete() ? 1 : 0);
        contentValues.put("is_blocked", comment.isBlocked() ? 1 : 0);
        contentValues.put("allow_conversation", comment.isAllowConversation() ? 1 : 0);
        // isFromCircle may be a null Boolean. BooleanUtils.isTrue gives true only for TRUE, so
        // null is stored as 0.
        contentValues.put("is_from_circle", org.apache.commons.lang.BooleanUtils.isTrue(comment.isFromCircle()) ? 1 : 0);
        contentValues.put("source", comment.getSource());

        contentValues.put("scoped_user", toJson(comment.getScopedUser()));
        contentValues.put("replied_scoped_user", toJson(comment.getRepliedScopedUser()));
        contentValues.put("reply_count", comment.getReplyCount());
        contentValues.put("replies", toJson(comment.getReplies()));
        return contentValues;
    }

    public SecretCommentDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Both keys are always present in the map; a secret with no stored comments gets two empty
     * lists. Neither query has an ORDER BY, so the order of the lists is whatever SQLite returns.
     */
    public Map<CommentListType, List<Comment>> findBySecretId(String secretId) {
        Map<CommentListType, List<Comment>> result = new HashMap<CommentListType, List<Comment>>();

        String selectCommentSql = getSql("SELECT * FROM ", "comment", " WHERE ", "secret_id", " = ", DatabaseUtils.sqlEscapeString(String.valueOf(secretId)));

        // Hot comments are the comment rows reached through hot_comment links, so a link whose
        // comment row is missing yields nothing.
        String selectHotCommentsSql = getSql("SELECT * FROM ", "hot_comment", " hc INNER JOIN ", "comment", " c ON ", "hc.comment_id", " = ", "c.id", " WHERE ", "hc.secret_id", " = ", DatabaseUtils.sqlEscapeString(String.valueOf(secretId)));

        List<Comment> comments = queryComments(db, selectCommentSql);
        List<Comment> hotComments = queryComments(db, selectHotCommentsSql);

        result.put(CommentListType.COMMENT, comments);
        result.put(CommentListType.HOT_COMMENT, hotComments);
        return result;
    }

    private List<Comment> queryComments(SQLiteDatabase db, String sql) {
        List<Comment> comments = new ArrayList<Comment>();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            comments.add(fromCursor(cursor));
        }
        AppUtils.closeCursor(cursor);
        return comments;
    }

    /**
     * The COMMENT list is iterated directly and must be non-null; a null or empty hot list only
     * clears the links. Links are rebuilt from the hot list's ids alone, so a hot comment that is
     * not also in the COMMENT list gets a link but no row, and findBySecretId will not return it.
     */
    public void replaceBySecretId(String secretId, Map<CommentListType, List<Comment>> commentListMap) {
        List<Comment> comments = commentListMap.get(CommentListType.COMMENT);
        List<Comment> hotComments = commentListMap.get(CommentListType.HOT_COMMENT);

        db.beginTransaction();
        try {
            // Deleting first drops comments that are absent from the new list. upsert then usually
            // inserts, and updates only when the same id still exists under another secret, moving
            // that row to this secret_id.
            deleteBySecretId(db, "comment", secretId);
            for (Comment comment : comments) {
                upsert(db, secretId, comment);
            }
            deleteBySecretId(db, "hot_comment", secretId);
            if (!AppUtils.isCollectionEmpty(hotComments)) {
                for (Comment hotComment : hotComments) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("secret_id", secretId);
                    contentValues.put("comment_id", hotComment.getId());
                    db.insert("hot_comment", null, contentValues);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes only the comment row. A hot_comment link to it stays, but it no longer joins to
     * anything.
     */
    public void delete(Comment comment) {
        db.delete("comment", "id = ?", new String[]{comment.getId()});
    }

    /**
     * Updates by id first and inserts only when no row changed. For example, a new id "x" updates
     * 0 rows and is then inserted.
     */
    private void upsert(SQLiteDatabase db, String secretId, Comment comment) {
        int updateCount = db.update("comment", toContentValues(secretId, comment), "id = ?", new String[]{comment.getId()});
        if (updateCount == 0) {
            insert(db, secretId, comment);
        }
    }

    private void insert(SQLiteDatabase db, String secretId, Comment comment) {
        ContentValues contentValues = toContentValues(secretId, comment);
        db.insert("comment", null, contentValues);
    }

    private void deleteBySecretId(SQLiteDatabase db, String table, String secretId) {
        db.delete(table, "secret_id = ?", new String[]{secretId});
    }

    /**
     * Clears only the comment table; rows in hot_comment are left in place.
     */
    public void deleteAll() {
        db.delete("comment", null, null);
    }
}
