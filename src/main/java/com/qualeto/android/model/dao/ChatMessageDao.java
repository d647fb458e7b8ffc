/*
 * Stores chat messages in the chat_message table, one row per uniseq value. Lookup and ordering
 * fields sit in their own columns, and the message item is stored as JSON in extra. Saving first
 * stamps the chat id on each message, then upserts it: getByMessage finds a row by uniseq, and
 * save inserts or update rewrites it, both through getValues. Deletions remove one message by
 * uniseq or a chat's messages in bulk, and the bulk deletes keep failed messages.
 * queryMessageByChatId pages backward through time, with parse rebuilding each row. Every public
 * method ends by calling the inherited close().
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.model.domain.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageDao extends AbsDao {

    private static final Logger logger = LoggerFactory.getLogger(ChatMessageDao.class);

    private static final String TABLE = "chat_message";

    private static final String COL_UNISEQ = "uniseq";
    private static final String COL_MSG_ID = "msg_id";
    private static final String COL_LOCAL_ID = "local_id";
    private static final String COL_CHAT_ID = "chat_id";
    private static final String COL_TIME = "msg_time";
    private static final String COL_STATUS = "status";

    private static final String COL_TYPE = "type";
    private static final String COL_EXTRA = "extra";
    private static final String COL_FROM_LOGIN_USER = "from_login_user";
    private static final String COL_USER_ID = "user_id";
    private static final String COL_AVATAR = "avatar";

    private static final String COL_LIKED_BY_CUR_USER = "liked_by_cur_user";
    private static final String COL_LIKED_COUNT = "liked_count";
    private static final String COL_VIP = "vip";

    /***
     **保存聊天消息
     */

    public void saveChatMessages(String chatId, List<ChatMessage> chatMessages) {
        // The given chat id overwrites whatever each message held. This matters because update
        // matches on both uniseq and chat id.
        for (ChatMessage msg : chatMessages) {
            msg.setChatId(chatId);
        }
        updateChatMessages(chatMessages);
    }

    /**
     * Single-message form; it goes through updateChatMessage, which runs without a transaction.
     */
    public void saveChatMessage(String chatId, ChatMessage msg) {
        msg.setChatId(chatId);
        updateChatMessage(msg);
    }

    /**
     * Removes the row whose uniseq matches and returns the number of rows deleted. Any exception
     * is logged and 0 is returned, and close() runs in every case.
     */
    public int deleteMessage(ChatMessage message) {
        int i = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            i = db.delete(TABLE, COL_UNISEQ + " = ?", new String[]{String.valueOf(message.getUniSeq())});
        } catch (Exception e) {
            logger.error(e.toString(), e);
        } finally {
            close();
        }
        return i;
    }

    /**
     * Deletes a chat's messages strictly older than the given time, but keeps rows whose status is
     * STATUS_FAILED. For example, with time 1000 a normal row at 999 is removed, while a row at
     * 1000 and failed rows at any time stay. A null chatId returns 0 without opening the database.
     */
    public int deleteChatMessagesByChatIdBeforeTime(String chatId, long time) {
        int i = 0;
        if (chatId != null) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                StringBuilder sb = new StringBuilder();
                sb.append(COL_CHAT_ID).append(" = ? AND ").append(COL_TIME).append(" < ?").append(" AND ").append(COL_STATUS).append(" <> ?");
                String whereClause = sb.toString();
                String[] whereArgs = {chatId, String.valueOf(time), String.valueOf(ChatMessage.STATUS_FAILED)};
                i = db.delete(TABLE, whereClause, whereArgs);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            } finally {
                close();
            }
        }
        return i;
    }

    /**
     * Deletes every message of the chat except failed ones, with no time bound. Errors are logged
     * and yield 0.
     */
    public int deleteMessagesByChatId(String chatId) {
        int i = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            i = db.delete(TABLE, COL_CHAT_ID + " = ? AND " + COL_STATUS + " <> ?", new String[]{chatId, String.valueOf(ChatMessage.STATUS_FAILED)});
        } catch (Exception e) {
            logger.error(e.toString(), e);
        } finally {
            close();
        }
        return i;
    }

    /**
     * Batch upsert in one transaction. The inner finally closes each cursor even when save or
     * update throws; the exception then leaves the loop and the whole batch is rolled back.
     */
    public void updateChatMessages(List<ChatMessage> chatMessages) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ChatMessage message : chatMessages) {
                Cursor c = null;
                try {
                    c = getByMessage(db, message);
                    if (c.getCount() == 0) {
                        save(db, message);
                    } else {
                        c.moveToPosition(0);
                        update(db, message);
                    }

                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    /**
     * Single upsert with no transaction. Exceptions are logged and swallowed, so the caller cannot
     * tell whether the write happened. close() sits after the try, so it still runs after a caught
     * exception.
     */
    public void updateChatMessage(ChatMessage msg) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = getByMessage(db, msg);
            if (c.getCount() == 0) {
                save(db, msg);
            } else {
                c.moveToPosition(0);
                update(db, msg);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        close();
    }

    private ContentValues getValues(ChatMessage chatMessage) {
        ContentValues values = new ContentValues();
        values.put(COL_UNISEQ, chatMessage.getUniSeq());
        values.put(COL_MSG_ID, chatMessage.getMsgId());
        values.put(COL_LOCAL_ID, chatMessage.getLocalId());
        values.put(COL_CHAT_ID, chatMessage.getChatId());
        values.put(COL_TIME, chatMessage.getTime());
        // Because every non-normal status is collapsed here, rows written by this class hold only
        // STATUS_NORMAL or STATUS_FAILED. A message saved in any other state is read back by parse
        // as failed and is then spared by the bulk deletes.
        int status = ChatMessage.STATUS_NORMAL;
        if (chatMessage.getStatus() != ChatMessage.STATUS_NORMAL) {
            //非零状态统一存为 2
            status = ChatMessage.STATUS_FAILED;
        }
        values.put(COL_STATUS, status);
        values.put(COL_TYPE, chatMessage.getType());
        // Only the message item is serialized, not the whole message. parse hands this JSON text
        // to setExtra as a raw string.
        values.put(COL_EXTRA, toJson(chatMessage.getChatMsgItem()));
        // The boolean flags written here are read back by parse as integers, with true meaning the
        // value equals 1.
        values.put(COL_FROM_LOGIN_USER, chatMessage.isFromLoginUser());
        values.put(COL_USER_ID, chatMessage.getUserId());
        values.put(COL_AVATAR, chatMessage.getAvatar());
        values.put(COL_LIKED_BY_CUR_USER, chatMessage.isLikedByCurUser());
        values.put(COL_LIKED_COUNT, Long.valueOf(chatMessage.getLikedCount()));
        values.put(COL_VIP, chatMessage.isVip());
        return values;
    }

    /**
     * Rebuilds a message from the cursor's current row. A null cursor yields null. Columns are
     * found by name, so their order is irrelevant, but each one must be present in the query
     * result.
     */
    private ChatMessage parse(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setUniSeq(cursor.getLong(cursor.getColumnIndex(COL_UNISEQ)));
        chatMessage.setMsgId(cursor.getString(cursor.getColumnIndex(COL_MSG_ID)));
        chatMessage.setLocalId(cursor.getString(cursor.getColumnIndex(COL_LOCAL_ID)));
        chatMessage.setChatId(cursor.getString(cursor.getColumnIndex(COL_CHAT_ID)));
        chatMessage.setTime(cursor.getLong(cursor.getColumnIndex(COL_TIME)));
        chatMessage.setStatus(cursor.getInt(cursor.getColumnIndex(COL_STATUS)));
        chatMessage.setType(cursor.getInt(cursor.getColumnIndex(COL_TYPE)));
        chatMessage.setExtra(cursor.getString(cursor.getColumnIndex(COL_EXTRA)));
        chatMessage.setFromLoginUser(cursor.getInt(cursor.getColumnIndex(COL_FROM_LOGIN_USER)) == 1);
        chatMessage.setUserId(cursor.getString(cursor.getColumnIndex(COL_USER_ID)));
        chatMessage.setAvatar(cursor.getString(cursor.getColumnIndex(COL_AVATAR)));
        chatMessage.setLikedCount(cursor.getInt(cursor.getColumnIndex(COL_LIKED_COUNT)));
        chatMessage.setVip(cursor.getInt(cursor.getColumnIndex(COL_VIP)) == 1);
        chatMessage.setLikedByCurUser(cursor.getInt(cursor.getColumnIndex(COL_LIKED_BY_CUR_USER)) == 1);
        return chatMessage;
    }

    private void save(SQLiteDatabase db, ChatMessage chatMessage) {
        db.insert(TABLE, null, getValues(chatMessage));
    }

    /**
     * Matches on uniseq alone, with the value appended directly into the SQL. A row found here may
     * therefore belong to a different chat than the message being saved.
     */
    private Cursor getByMessage(SQLiteDatabase db, ChatMessage msg) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(TABLE);
        sql.append(" WHERE ").append(COL_UNISEQ).append(" = ").append(msg.getUniSeq());
        return db.rawQuery(sql.toString(), null);
    }

    /**
     * Rewrites the row only when both uniseq and chat id match. If getByMessage found the uniseq
     * under another chat id, save is skipped and this update matches zero rows, so that row stays
     * unchanged.
     */
    private void update(SQLiteDatabase db, ChatMessage chatMessage) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_UNISEQ).append(" = ").append(chatMessage.getUniSeq());
        whereClause.append(" AND ").append(COL_CHAT_ID).append(" = ?");
        db.update(TABLE, getValues(chatMessage), whereClause.toString(), new String[]{String.valueOf(chatMessage.getChatId())});
    }


    /**
     * Returns up to count messages of the chat that have exactly the given status, oldest first. A
     * time above 0 adds a strict upper bound for paging backward, while 0 or below starts from the
     * newest.
     */
    public List<ChatMessage> queryMessageByChatId(String chatId, int count, long time, int status) {
        List<ChatMessage> chatMessages = new ArrayList<>();
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(TABLE);
        sql.append(" WHERE ").append(COL_CHAT_ID).append(" = ?");
        sql.append(" AND ").append(COL_STATUS).append(" = ").append(status);
        if (time > 0) {
            sql.append(" AND ").append(COL_TIME).append(" < ").append(time);
        }
        // Newest rows are fetched first so that the limit keeps the most recent ones. For example,
        // with times 10, 20, 30, 40, a count of 2 and a time of 0, the query yields 40 and 30.
        // Passing 30 as the next time then yields 20 and 10.
        sql.append(" ORDER BY ").append(COL_TIME).append(" DESC")//DESC 降序
                .append(" limit ").append(String.valueOf(count));
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(chatId)});
        ChatMessage chatMessage = null;
        try {
            while (cursor.moveToNext()) {
                chatMessage = parse(cursor);
                if (chatMessage != null) {
                    // Inserting at the front reverses the descending cursor order, so the
                    // example's pages become [30, 40] and then [10, 20].
                    chatMessages.add(0, chatMessage);//最新的在最下面
                }
            }
        } finally {
            close();
        }
        return chatMessages;
    }
}
