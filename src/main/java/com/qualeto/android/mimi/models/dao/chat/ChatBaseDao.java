/*
 * Stores chats in the chat table as two columns: the chat id and an extra column holding the whole
 * ChatBase passed through the inherited toJson. save and saveAll upsert by id, querying first and
 * then inserting or updating; saveAll does this inside one transaction. findByChatId reads the
 * extra column back and rebuilds the object with fromJson. Exceptions are not caught here and
 * reach the caller.
 */
package com.qualeto.android.mimi.models.dao.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

public class ChatBaseDao extends BaseDao {

    public ChatBaseDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Accepts a list of any ChatBase subtype. All rows commit together, or none do if any insert
     * or update throws, because setTransactionSuccessful is only reached after the loop.
     */
    public void saveAll(List<? extends ChatBase> chats) {
        db.beginTransaction();
        try {
            for (ChatBase chat : chats) {
                Cursor cursor = queryByChatId(chat.getChatId());
                if (cursor.getCount() == 0) {
                    insertChat(chat);
                } else {
                    cursor.moveToPosition(0);
                    updateChat(chat);
                }
                AppUtils.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void save(ChatBase chat) {
        Cursor cursor = null;
        try {
            cursor = queryByChatId(chat.getChatId());
            if (cursor.getCount() == 0) {
                insertChat(chat);
            } else {
                cursor.moveToPosition(0);
                updateChat(chat);
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    public ChatBase findByChatId(String chatId) {
        return readByChatId(chatId);
    }

    /**
     * Uses only the first matching row and returns null when no row has this id. fromJson is given
     * ChatBase.class as the target type.
     */
    private ChatBase readByChatId(String chatId) {
        Cursor cursor = queryByChatId(chatId);
        ChatBase chat = null;
        if (cursor.moveToNext()) {
            String extra = cursor.getString(cursor.getColumnIndex("extra"));
            chat = fromJson(extra, ChatBase.class);
        }

        AppUtils.closeCursor(cursor);
        return chat;
    }

    /**
     * The whole chat object goes through toJson into extra. The id is also kept as its own column,
     * so lookups and updates can match on it.
     */
    private ContentValues toValues(ChatBase chat) {
        ContentValues values = new ContentValues();
        values.put("id", chat.getChatId());
        values.put("extra", toJson(chat));
        return values;
    }

    private void insertChat(ChatBase chat) {
        db.insert("chat", null, toValues(chat));
    }

    /**
     * String.valueOf turns a null chatId into the text "null", so the bind argument array never
     * holds null.
     */
    private Cursor queryByChatId(String chatId) {
        String sql = getSql("SELECT * FROM ", "chat", " WHERE ", "id", " = ?");
        return db.rawQuery(sql, new String[]{String.valueOf(chatId)});
    }

    private void updateChat(ChatBase chat) {
        String where = getSql("id", " = ?");
        db.update("chat", toValues(chat), where, new String[]{String.valueOf(chat.getChatId())});
    }
}
