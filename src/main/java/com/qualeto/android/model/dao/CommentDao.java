/*
 * Caches the comments of a secret across two tables. comment holds each comment's fields tagged
 * with its secret id, and hot_comment holds only secret-id-to-comment-id links. getBySecretId
 * returns both lists in a map keyed by CommentListType, resolving hot links by joining back to
 * comment. createOrUpdate replaces a secret's cache in one transaction: it wipes its rows, upserts
 * each comment, then re-inserts the hot links. The static parse and getValues convert between
 * MobileComment and rows, storing flags as 1 or 0.
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileComment;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

public class CommentDao extends AbsDao {

    private static final String TABLE = "comment";
    private static final String TABLE_HOT_COMMENT = "hot_comment";
    private static final String COL_COMMENT_ID = "id";
    private static final String COL_SECRET_ID = "secret_id";
    private static final String COL_CONTENT = "content";
    private static final String COL_USER_ID = "user_id";
    private static final String COL_AVATAR = "user_avatar";
    private static final String COL_COMMENT_TIME = "comment_time";
    private static final String COL_FLOOR = "floor";
    private static final String COL_LIKED_COUNT = "liked_count";
    private static final String COL_LIKED_BY_USER = "liked_by_user";
    private static final String COL_IS_AUTHOR = "is_author";
    private static final String COL_CAN_DELETE = "can_delete";
    private static final String COL_ALLOW_CONVERSATION = "allow_conversation";
    private static final String COL_IS_FROM_CIRCLE = "is_from_circle";
    private static final String COL_HOT_COMMENT_ID = "comment_id";

    /**
     * Reads the cursor's current row by column name, turning the stored epoch milliseconds back
     * into a Date and each flag back into true when it equals 1. It reads none of the columns this
     * class writes to hot_comment, so it also works on rows of the hot-comment join.
     */
    public static MobileComment parse(Cursor cursor) {
        MobileComment comment = new MobileComment();
        comment.setId(cursor.getString(cursor.getColumnIndex(COL_COMMENT_ID)));
        comment.setContent(cursor.getString(cursor.getColumnIndex(COL_CONTENT)));
        comment.setCommentTime(new Date(cursor.getLong(cursor.getColumnIndex(COL_COMMENT_TIME))));
        comment.setFloor(cursor.getInt(cursor.getColumnIndex(COL_FLOOR)));
        comment.setLikedCount(cursor.getLong(cursor.getColumnIndex(COL_LIKED_COUNT)));
        comment.setLikedByCurUser(cursor.getInt(cursor.getColumnIndex(COL_LIKED_BY_USER)) == 1);
        comment.setSecretAuthor(cursor.getInt(cursor.getColumnIndex(COL_IS_AUTHOR)) == 1);
        comment.setCanDelete(cursor.getInt(cursor.getColumnIndex(COL_CAN_DELETE)) == 1);
        comment.setAllowConversation(cursor.getInt(cursor.getColumnIndex(COL_ALLOW_CONVERSATION)) == 1);
        comment.setIsFromCircle(cursor.getInt(cursor.getColumnIndex(COL_IS_FROM_CIRCLE)) == 1);
        MobileScopedUser scopedUser = new MobileScopedUser(cursor.getString(cursor.getColumnIndex(COL_USER_ID)),
                cursor.getString(cursor.getColumnIndex(COL_AVATAR)));
        comment.setScopedUser(scopedUser);
        return comment;
    }

    /**
     * Requires a non-null scoped user and comment time, since both are dereferenced. isFromCircle
     * goes through BooleanUtils.isTrue, so null is stored as 0.
     */
    public static ContentValues getValues(String secretId, MobileComment comment) {
        ContentValues values = new ContentValues();
        values.put(COL_COMMENT_ID, comment.getId());
        values.put(COL_SECRET_ID, secretId);
        values.put(COL_CONTENT, comment.getContent());
        values.put(COL_USER_ID, comment.getScopedUser().getId());
        values.put(COL_AVATAR, comment.getScopedUser().getAvatar());
        values.put(COL_COMMENT_TIME, comment.getCommentTime().getTime());
        values.put(COL_FLOOR, comment.getFloor());
        values.put(COL_LIKED_COUNT, comment.getLikedCount());
        values.put(COL_LIKED_BY_USER, comment.isLikedByCurUser() ? 1 : 0);
        values.put(COL_IS_AUTHOR, comment.isSecretAuthor() ? 1 : 0);
        values.put(COL_CAN_DELETE, comment.isCanDelete() ? 1 : 0);
        values.put(COL_ALLOW_CONVERSATION, comment.isAllowConversation() ? 1 : 0);
        values.put(COL_IS_FROM_CIRCLE, BooleanUtils.isTrue(comment.isFromCircle()) ? 1 : 0);
        return values;
    }

    /**
     * Both map entries are always set, and each is empty when nothing is cached. Because of the
     * inner join, a hot link whose comment id has no row in comment is left out of the hot list.
     */
    public Map<CommentListType, List<MobileComment>> getBySecretId(String secretId) {
        Map<CommentListType, List<MobileComment>> sectionComments = new HashMap<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder hotCommentSql = new StringBuilder();
        hotCommentSql.append("SELECT * FROM ").append(TABLE_HOT_COMMENT).append(" hc");
        hotCommentSql.append(" INNER JOIN ").append(TABLE).append(" c");
        hotCommentSql.append(" ON ").append("hc.").append(COL_HOT_COMMENT_ID).append(" = ").append("c.").append(COL_COMMENT_ID);
        hotCommentSql.append(" WHERE ").append("hc.").append(COL_SECRET_ID).append(" = ?");

        // The same one-element argument array serves both queries, since each has exactly one
        // placeholder.
        String[] args = new String[]{String.valueOf(secretId)};
        List<MobileComment> allComments = getComments(db, "SELECT * FROM " + TABLE + " WHERE " + COL_SECRET_ID + " = ?", args);
        List<MobileComment> hotComments = getComments(db, hotCommentSql.toString(), args);

        sectionComments.put(CommentListType.COMMENT, allComments);
        sectionComments.put(CommentListType.HOT_COMMENT, hotComments);

        return sectionComments;
    }

    /**
     * Parses every row in the order the database returns it, since no ORDER BY is applied, and
     * closes the cursor before returning.
     */
    private List<MobileComment> getComments(SQLiteDatabase db, String sql, String[] args) {
        List<MobileComment> comments = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            comments.add(parse(cursor));
        }

        if (cursor != null) {
            cursor.close();
        }

        return comments;
    }

    //insert or update
    public void createOrUpdate(String secretId, Map<CommentListType, List<MobileComment>> sectionComments) {

        // allComments is iterated directly, with no check. The hot list passes through
        // Utils.isEmpty before it is used.
        List<MobileComment> allComments = sectionComments.get(CommentListType.COMMENT);
        List<MobileComment> hotComments = sectionComments.get(CommentListType.HOT_COMMENT);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Clearing the secret's rows first makes comments absent from the new list disappear.
            // The upsert below matches by comment id only, so an id already stored under another
            // secret is overwritten and moved to this secret.
            deleteCommentsBySecretId(db, TABLE, secretId);
            for (MobileComment comment : allComments) {
                createOrUpdate(db, secretId, comment);
            }

            // Hot links are rebuilt from scratch, each storing just the pair of ids. Content
            // always comes from the comment table.
            deleteCommentsBySecretId(db, TABLE_HOT_COMMENT, secretId);
            if(!Utils.isEmpty(hotComments)){
                for(MobileComment comment : hotComments){
                    ContentValues values = new ContentValues();
                    values.put(COL_SECRET_ID, secretId);
                    values.put(COL_HOT_COMMENT_ID, comment.getId());
                    db.insert(TABLE_HOT_COMMENT, null, values);
                }
            }

            // Reached only when every delete and write succeeded. Otherwise the transaction rolls
            // back and the previous cache stays intact.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }

    }

    /**
     * Deletes the comment row by id only. A hot_comment link to it may remain, but the join in
     * getBySecretId then drops it from the hot list.
     */
    public void delete(MobileComment comment) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE, COL_COMMENT_ID + " = ?", new String[]{comment.getId()});
        close();
    }

    /**
     * update returns the number of rows changed. A result of 0 means no row has this id, so the
     * comment is inserted instead.
     */
    private void createOrUpdate(SQLiteDatabase db, String secretId, MobileComment comment) {
        int result = db.update(TABLE, getValues(secretId, comment), COL_COMMENT_ID + " = ?", new String[]{comment.getId()});
        if (result == 0) {
            create(db, secretId, comment);
        }
    }

    private void create(SQLiteDatabase db, String secretId, MobileComment comment) {
        db.insert(TABLE, null, getValues(secretId, comment));
    }

    private void deleteCommentsBySecretId(SQLiteDatabase db, String table, String secretId){
        db.delete(table, COL_SECRET_ID
                + " = ?", new String[]{secretId});
    }
}
