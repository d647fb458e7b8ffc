/*
 * Caches chat objects in the "chat" table, one row per chat id, with the whole chat serialized as
 * JSON in the extra column. Writes look the id up with getByChatId, then either insert through
 * save or rewrite through update; both build their columns with getValues. Reads parse extra back
 * into a MobileChat. Each public method ends by calling the inherited close(), and each gets its
 * own handle from dbHelper.
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.mimi.model.domain.mobile.MobileChat;

import java.util.List;

public class ChatDao extends AbsDao {

    private static final String TABLE = "chat";
    private static final String COL_ID = "id";
    private static final String COL_EXTRA = "extra";

    /**
     * Upserts every chat in the list inside one transaction. If any chat throws, endTransaction
     * runs without setTransactionSuccessful, so every row written by this call is rolled back. An
     * empty list commits nothing but still reaches close().
     */
    public void updateChats(List<MobileChat> chats) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (MobileChat chat : chats) {
                Cursor c = getByChatId(db, chat.getChatId());
                // A count of zero means no row holds this id yet, so a new row is inserted.
                // Otherwise the existing row is rewritten in place, so this path never gives one
                // id a second row.
                if (c.getCount() == 0) {
                    save(db, chat);
                } else {
                    c.moveToPosition(0);
                    update(db, chat);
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
     * Single-chat form of updateChats, with the same lookup-then-insert-or-update rule inside its
     * own transaction.
     */
    public void updateChat(MobileChat chat) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor c = getByChatId(db, chat.getChatId());
            if (c.getCount() == 0) {
                save(db, chat);
            } else {
                c.moveToPosition(0);
                update(db, chat);
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }


    /**
     * The id column exists only for lookups by getByChatId and update. Every other field travels
     * inside the JSON from toJson, so reads rebuild the chat entirely from extra.
     */
    private ContentValues getValues(MobileChat chat) {
        ContentValues values = new ContentValues();
        values.put(COL_ID, chat.getChatId());
        values.put(COL_EXTRA, toJson(chat));
        return values;
    }


    private void save(SQLiteDatabase db, MobileChat chat) {
        db.insert(TABLE, null, getValues(chat));
    }

    private Cursor getByChatId(SQLiteDatabase db, String chatId) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(TABLE);
        sql.append(" WHERE ").append(COL_ID).append(" = ?");
        // The id is bound as an argument. String.valueOf turns a null id into the text "null", so
        // a null id matches a row whose id is literally "null".
        return db.rawQuery(sql.toString(), new String[]{String.valueOf(chatId)});
    }

    private void update(SQLiteDatabase db, MobileChat chat) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_ID).append(" = ?");
        db.update(TABLE, getValues(chat), whereClause.toString(), new String[]{String.valueOf(chat.getChatId())});
    }

    /**
     * Returns the chat parsed from the first matching row's extra, or null when no row matches;
     * any further rows for the id are ignored.
     */
    private MobileChat queryByChatId(String chatId) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(TABLE);
        sql.append(" WHERE ").append(COL_ID).append(" = ?");

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(chatId)});
        MobileChat chat = null;
        if (cursor.moveToNext()) {
            String jsonStr = cursor.getString(cursor.getColumnIndex(COL_EXTRA));
            chat = fromJson(jsonStr, MobileChat.class);
        }
        cursor.close();
        close();
        return chat;
    }


    /**
     * Public entry point; delegates unchanged to queryByChatId.
     */
    public MobileChat queryChatByChatId(String chatId) {
        return queryByChatId(chatId);
    }


}
