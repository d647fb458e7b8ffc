/*
 * Persists chat sessions in chat_session, keyed by uniseq. Chat type, last update time and unread
 * count are kept as columns, and the whole session is kept as JSON in extra. Reads rebuild
 * sessions from extra alone, ordered by last update time. Writes upsert by looking the uniseq up
 * with getChatSession, then calling save or update, both fed by getValues. Deletes either clear
 * the table or remove one session; they log and swallow exceptions and return the number of rows
 * removed. Public methods finish with the inherited close().
 */
package com.qualeto.android.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.model.entity.ChatSession;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatSessionDao extends AbsDao {

    private static final Logger logger = LoggerFactory.getLogger(ChatSessionDao.class);

    private static final String TABLE = "chat_session";

    private static final String COL_UNISEQ = "uniseq";
    private static final String COL_CHAT_TYPE = "chat_type";
    private static final String COL_LAST_UPDATE_TIME = "last_update_time";
    private static final String COL_UNREAD_COUNT = "unread_count";
    private static final String COL_EXTRA = "extra";

    /**
     * Returns every stored session, newest update first; an empty table gives an empty list. The
     * other columns serve only for sorting here, since each session is rebuilt purely from its
     * extra JSON.
     */
    public List<ChatSession> getAllChatSessions() {
        List<ChatSession> chatSessions = new ArrayList<>();
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(TABLE);
        // 按时间降序排列
        sql.append(" ORDER BY ").append(COL_LAST_UPDATE_TIME).append(" DESC");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        cursor = db.rawQuery(sql.toString(), null);
        while (cursor.moveToNext()) {
            ChatSession chatSession = fromJson(cursor.getString(cursor.getColumnIndex(COL_EXTRA)), ChatSession.class);
            chatSessions.add(chatSession);
        }
        close();
        return chatSessions;
    }

    /**
     * Batch upsert in one transaction. Each cursor is closed in its own finally, and a failure on
     * any session rolls back the whole list.
     */
    public void update(List<ChatSession> chatSessions) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ChatSession chatSession : chatSessions) {
                Cursor c = getChatSession(db, chatSession);
                try {
                    if (c.getCount() == 0) {
                        save(db, chatSession);
                    } else {
                        c.moveToPosition(0);
                        update(db, chatSession);
                    }
                } finally {
                    c.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    /**
     * Single-session upsert without a transaction. Exceptions are logged rather than thrown, and
     * close() runs after the try either way.
     */
    public void updateChatSession(ChatSession chatSession) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = null;
        try {
            c = getChatSession(db, chatSession);
            if (c.getCount() == 0) {
                save(db, chatSession);
            } else {
                c.moveToPosition(0);
                update(db, chatSession);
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

    /**
     * 删除全部聊天会话
     */
    public int deleteChatSessions() {
        // A null where clause makes delete remove every row and return how many it removed. The
        // finally block runs close() even on this early return, and after a logged exception the
        // method returns 0.
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.delete(TABLE, null, null);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        } finally {
            close();
        }
        return 0;
    }

    /**
     * 删除某个聊天会话
     */
    public int deleteChatSession(ChatSession chatSession) {
        int i = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Removes only the row whose uniseq matches, returning 0 when none does or when an
            // error is logged.
            i = db.delete(TABLE, COL_UNISEQ + " = ?", new String[]{String.valueOf(chatSession.getUniseq())});
        } catch (Exception e) {
            logger.error(e.toString(), e);
        } finally {
            close();
        }
        return i;
    }

    private ContentValues getValues(ChatSession session) {
        ContentValues values = new ContentValues();
        values.put(COL_UNISEQ, session.getUniseq());
        values.put(COL_CHAT_TYPE, session.getChatSessionType());
        values.put(COL_LAST_UPDATE_TIME, session.getLastUpdateTime());
        values.put(COL_UNREAD_COUNT, Long.valueOf(session.getUnreadCount()));
        // The JSON repeats the column values above. Reads trust only this copy, while the columns
        // drive lookup and sorting.
        values.put(COL_EXTRA, toJson(session));
        return values;
    }

    private void save(SQLiteDatabase db, ChatSession session) {
        db.insert(TABLE, null, getValues(session));
    }

    private Cursor getChatSession(SQLiteDatabase db, ChatSession chatSession) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(TABLE);
        sql.append(" WHERE ").append(COL_UNISEQ).append(" = ?");
        return db.rawQuery(sql.toString(), new String[]{String.valueOf(chatSession.getUniseq())});
    }

    /**
     * Unlike getChatSession, which binds the uniseq as a string argument, this method writes the
     * uniseq straight into the where clause and passes no arguments.
     */
    private void update(SQLiteDatabase db, ChatSession session) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(COL_UNISEQ).append(" = ");
        whereClause.append(session.getUniseq());
        db.update(TABLE, getValues(session), whereClause.toString(), null);
    }
}
