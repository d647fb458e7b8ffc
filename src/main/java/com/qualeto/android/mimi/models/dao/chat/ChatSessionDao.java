/*
 * Stores chat sessions in chat_session, keyed by session_id. toValues and toSession map a
 * ChatSession to and from a row, and loadAll returns every session, most recently updated first.
 * save and saveAll both go through insertOrUpdate, which queries the session id and then inserts
 * or updates. saveAll runs the batch in one transaction that commits only if every session
 * succeeds. save, deleteAll and deleteSession log exceptions and return normally.
 */
package com.qualeto.android.mimi.models.dao.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.dao.BaseDao;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatSessionDao extends BaseDao {

    private static final Logger logger = LoggerFactory.getLogger(ChatSessionDao.class);

    public ChatSessionDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * session_id is part of the values, so updateSession rewrites the key with the same value it
     * matched on.
     */
    private ContentValues toValues(ChatSession session) {
        ContentValues values = new ContentValues();
        values.put("session_id", session.getSessionId());
        values.put("type", session.getType());
        values.put("page_flag", session.getPageFlag());
        values.put("last_update_time", session.getLastUpdateTime());
        values.put("unread_count", session.getUnreadCount());
        return values;
    }

    /**
     * Reads unread_count as a long and type and page_flag as ints. Columns are looked up by name,
     * so the query must select the full row.
     */
    private ChatSession toSession(Cursor cursor) {
        ChatSession session = new ChatSession();
        session.setSessionId(cursor.getString(cursor.getColumnIndex("session_id")));
        session.setType(cursor.getInt(cursor.getColumnIndex("type")));
        session.setPageFlag(cursor.getInt(cursor.getColumnIndex("page_flag")));
        session.setLastUpdateTime(cursor.getLong(cursor.getColumnIndex("last_update_time")));
        session.setUnreadCount(cursor.getLong(cursor.getColumnIndex("unread_count")));
        return session;
    }

    /**
     * Ordered by last_update_time descending, so index 0 is the session updated most recently. An
     * empty table yields an empty list.
     */
    public List<ChatSession> loadAll() {
        List<ChatSession> sessions = new ArrayList<ChatSession>();
        String sql = getSql("SELECT * FROM ", "chat_session", " ORDER BY ", "last_update_time", " DESC");
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            ChatSession session = toSession(cursor);
            sessions.add(session);
        }
        AppUtils.closeCursor(cursor);
        return sessions;
    }

    /**
     * An exception from any insertOrUpdate skips setTransactionSuccessful, so endTransaction rolls
     * back the sessions already written in this batch, and the exception reaches the caller.
     */
    public void saveAll(List<ChatSession> sessions) {
        db.beginTransaction();
        try {
            for (ChatSession session : sessions) {
                insertOrUpdate(session);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the same upsert with no explicit transaction. Failures are logged and not reported to
     * the caller.
     */
    public void save(ChatSession session) {
        try {
            insertOrUpdate(session);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * Shared upsert step for save and saveAll. A count of zero means no row exists for this
     * session id yet, so the session is inserted; otherwise the row is updated. The cursor is
     * closed in finally whether the insert or the update throws.
     */
    private void insertOrUpdate(ChatSession session) {
        Cursor cursor = queryBySessionId(session);
        try {
            if (cursor.getCount() == 0) {
                insertSession(session);
            } else {
                cursor.moveToPosition(0);
                updateSession(session);
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * A null where clause removes every session. Returns the number of rows deleted, or 0 after
     * logging a failure.
     */
    public int deleteAll() {
        int count = 0;
        try {
            count = db.delete("chat_session", null, null);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return count;
    }

    /**
     * Deletes by session id only. Returns the number of rows removed: 0 when none matched or after
     * a logged error.
     */
    public int deleteSession(ChatSession chatSession) {
        int count = 0;
        try {
            count = db.delete("chat_session", "session_id = ?",
                    new String[]{chatSession.getSessionId()});
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return count;
    }

    private void insertSession(ChatSession session) {
        db.insert("chat_session", null, toValues(session));
    }

    /**
     * The session id is bound as an argument to the ? placeholder, not written into the SQL text.
     */
    private Cursor queryBySessionId(ChatSession session) {
        String sql = getSql("SELECT * FROM ", "chat_session", " WHERE ", "session_id", " = ?");
        return db.rawQuery(sql, new String[]{session.getSessionId()});
    }

    private void updateSession(ChatSession session) {
        String where = getSql("session_id", " = ?");
        db.update("chat_session", toValues(session), where, new String[]{session.getSessionId()});
    }
}
