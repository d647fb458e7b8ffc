/*
 * Stores chat messages in chat_message, keyed by the uniseq column. toValues and toMessage map a
 * ChatMessage to and from a row, with the message item and the scoped user written through toJson.
 * save and saveAll upsert by looking up the uniseq and then inserting or updating; the ForChat
 * variants first stamp the chat id onto each message. deleteBefore and deleteSentByChatId keep
 * rows whose status is STATUS_FAILED. loadRecentMessages pages backwards through a chat by
 * msg_time.
 */
package com.qualeto.android.mimi.models.dao.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageDao extends BaseDao {

    private static final Logger logger = LoggerFactory.getLogger(ChatMessageDao.class);

    public ChatMessageDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Overwrites chatId on every message object in the caller's list, then hands the list to the
     * transactional saveAll.
     */
    public void saveAllForChat(String chatId, List<ChatMessage> messages) {
        for (ChatMessage chatMessage : messages) {
            chatMessage.setChatId(chatId);
        }
        saveAll(messages);
    }

    public void saveForChat(String chatId, ChatMessage chatMessage) {
        chatMessage.setChatId(chatId);
        save(chatMessage);
    }

    /**
     * Deletes the row with this message's uniseq, whatever its status. Returns the number of rows
     * removed, or 0 after logging an error.
     */
    public int deleteByUniSeq(ChatMessage chatMessage) {
        int count = 0;
        try {
            count = db.delete("chat_message", "uniseq = ?",
                    new String[]{String.valueOf(chatMessage.getUniSeq())});
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return count;
    }

    /**
     * Removes one chat's messages older than sendTime but keeps failed ones. For example, with
     * sendTime 1000 a normal message at msg_time 999 is deleted, while a message at 1000 or a
     * failed one at 999 stays. A null chatId skips the delete and returns 0.
     */
    public int deleteBefore(String chatId, long sendTime) {
        int count = 0;
        if (chatId != null) {
            try {
                count = db.delete("chat_message", "chat_id = ? AND msg_time < ? AND status <> ?",
                        new String[]{chatId, String.valueOf(sendTime),
                                String.valueOf(ChatMessage.STATUS_FAILED)});
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
        return count;
    }

    /**
     * Removes every message of the chat except those stored as STATUS_FAILED. Returns the number
     * of rows deleted, or 0 on a logged error.
     */
    public int deleteSentByChatId(String chatId) {
        int count = 0;
        try {
            count = db.delete("chat_message", "chat_id = ? AND status <> ?",
                    new String[]{chatId, String.valueOf(ChatMessage.STATUS_FAILED)});
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return count;
    }

    /**
     * Each cursor is closed in its own finally, so a throw mid-loop still releases it. The outer
     * finally then ends the transaction without marking it successful, rolling back the earlier
     * rows of the batch, and the exception propagates.
     */
    public void saveAll(List<ChatMessage> messages) {
        db.beginTransaction();
        try {
            for (ChatMessage messageItem : messages) {
                Cursor cursor = null;
                try {
                    cursor = queryByUniSeq(db, messageItem);
                    if (cursor.getCount() == 0) {
                        insertMessage(db, messageItem);
                    } else {
                        cursor.moveToPosition(0);
                        updateMessage(db, messageItem);
                    }
                } finally {
                    AppUtils.closeCursor(cursor);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Upserts one message with no explicit transaction. Errors are logged and not reported to the
     * caller.
     */
    public void save(ChatMessage message) {
        Cursor cursor = null;
        try {
            cursor = queryByUniSeq(db, message);
            if (cursor.getCount() == 0) {
                insertMessage(db, message);
            } else {
                cursor.moveToPosition(0);
                updateMessage(db, message);
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    private ContentValues toValues(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("uniseq", message.getUniSeq());
        values.put("msg_id", message.getMsgId());
        values.put("local_id", message.getLocalId());
        values.put("chat_id", message.getChatId());
        values.put("msg_time", message.getTime());
        // Any status other than STATUS_NORMAL is stored as STATUS_FAILED, so only these two values
        // reach the table. The status filters in the delete methods compare against them.
        values.put("status", message.getStatus() == ChatMessage.STATUS_NORMAL ? ChatMessage.STATUS_NORMAL : ChatMessage.STATUS_FAILED);
        values.put("type", message.getType());
        // Writes the message item through toJson, while toMessage hands the stored string back
        // unparsed to setExtra.
        values.put("extra", toJson(message.getChatMsgItem()));
        // Boolean values put into ContentValues are stored by SQLite as 1 or 0, which toMessage
        // turns back into booleans by comparing with 1.
        values.put("from_login_user", message.isFromLoginUser());
        values.put("scope_user", toJson(message.getUser()));
        values.put("liked_by_cur_user", message.isLikedByCurUser());
        values.put("liked_count", message.getLikedCount());
        values.put("vip", message.isVip());
        return values;
    }

    /**
     * A null cursor gives null. Every column is read by name, so the queries feeding this must
     * select the full row.
     */
    private ChatMessage toMessage(Cursor cursor) {
        ChatMessage message = null;
        if (cursor != null) {
            message = new ChatMessage();
            message.setUniSeq(cursor.getLong(cursor.getColumnIndex("uniseq")));
            message.setMsgId(cursor.getString(cursor.getColumnIndex("msg_id")));
            message.setLocalId(cursor.getString(cursor.getColumnIndex("local_id")));
            message.setChatId(cursor.getString(cursor.getColumnIndex("chat_id")));
            message.setTime(cursor.getLong(cursor.getColumnIndex("msg_time")));
            message.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            message.setType(cursor.getInt(cursor.getColumnIndex("type")));
            message.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
            message.setFromLoginUser(cursor.getInt(cursor.getColumnIndex("from_login_user")) == 1);
            message.setUser(fromJson(cursor.getString(cursor.getColumnIndex("scope_user")), ScopedUser.class));
            message.setLikedCount(cursor.getInt(cursor.getColumnIndex("liked_count")));
            message.setVip(cursor.getInt(cursor.getColumnIndex("vip")) == 1);
            message.setLikedByCurUser(cursor.getInt(cursor.getColumnIndex("liked_by_cur_user")) == 1);
        }
        return message;
    }

    private void insertMessage(SQLiteDatabase db, ChatMessage message) {
        db.insert("chat_message", null, toValues(message));
    }

    /**
     * The uniseq is a long appended directly into the SQL text, so rawQuery gets no bind
     * arguments.
     */
    private Cursor queryByUniSeq(SQLiteDatabase db, ChatMessage message) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT * FROM ").append("chat_message");
        buffer.append(" WHERE ").append("uniseq").append(" = ").append(message.getUniSeq());
        return db.rawQuery(buffer.toString(), null);
    }

    /**
     * Matches on both uniseq and chat_id, so a row found by uniseq but stored under a different
     * chat_id is left unchanged. A null chat id is bound as the text "null".
     */
    private void updateMessage(SQLiteDatabase db, ChatMessage message) {
        StringBuilder where = new StringBuilder();
        where.append("uniseq").append(" = ").append(message.getUniSeq());
        where.append(" AND ");
        where.append("chat_id").append(" = ?");
        db.update("chat_message", toValues(message), where.toString(),
                new String[]{String.valueOf(message.getChatId())});
    }

    /**
     * Returns up to totalCount messages of one chat with the given status. When beforeMsgTime is
     * positive, only messages strictly older than it are included; 0 or less means no time bound.
     * Rows arrive newest first and each is inserted at index 0, so rows with times 30, 20, 10
     * become the list [10, 20, 30], oldest first.
     */
    public List<ChatMessage> loadRecentMessages(String chatId, int totalCount, long beforeMsgTime, int status) {
        List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT * FROM ").append("chat_message");
        buffer.append(" WHERE ").append("chat_id").append(" = ?");
        buffer.append(" AND ").append("status").append(" = ").append(status);
        if (beforeMsgTime > 0) {
            buffer.append(" AND ").append("msg_time").append(" < ").append(beforeMsgTime);
        }
        buffer.append(" ORDER BY ").append("msg_time").append(" DESC");
        // LIMIT is applied to the descending order, so the page holds the newest totalCount
        // messages below the cutoff.
        buffer.append(" limit ").append(String.valueOf(totalCount));
        Cursor cursor = db.rawQuery(buffer.toString(), new String[]{String.valueOf(chatId)});
        try {
            while (cursor.moveToNext()) {
                ChatMessage chatMessage = toMessage(cursor);
                if (chatMessage != null) {
                    chatMessageList.add(0, chatMessage);
                }
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return chatMessageList;
    }
}
