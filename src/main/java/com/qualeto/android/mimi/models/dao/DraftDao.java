/*
 * Stores drafts in the draft table as id and content columns. saveDraft inserts or updates after
 * looking for an existing row with the same id. getAllDrafts reads every row into a map keyed by
 * id, and deleteDraft removes one row by id. Each method closes the cursors it opens.
 */
package com.qualeto.android.mimi.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.entities.Draft;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class DraftDao extends BaseDao {
    

    public DraftDao(SQLiteDatabase db) {
        super(db);
    }
    
    public void saveDraft(Draft draft) {
        Cursor cursor = null;
        try {
            // The lookup uses String.valueOf, so a null id is searched as the text "null".
            cursor = queryById(draft.getId());
            if (cursor.getCount() == 0) {
                insertDraft(draft);
            } else {
                cursor.moveToPosition(0);
                updateDraft(draft);
            }
        } finally {
            // Runs even if the insert or update throws, so the cursor is never left open on that
            // path.
            AppUtils.closeCursor(cursor);
        }
    }

    public Map<String, Draft> getAllDrafts() {
        Map<String, Draft> draftMap = new HashMap<String, Draft>();
        String sql = getSql("SELECT * FROM ", "draft");
        Cursor cursor = db.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String content = cursor.getString(cursor.getColumnIndex("content"));

            Draft draft = new Draft();
            draft.setId(id);
            draft.setContent(content);
            // If the table held two rows with one id, the later row would replace the earlier one
            // in the map.
            draftMap.put(id, draft);
        }
        AppUtils.closeCursor(cursor);
        
        return draftMap;
    }

    public int deleteDraft(String draftId) {
        int result = 0;
        // Returns the number of rows deleted; stays 0 when nothing matched or when the delete
        // threw, which is logged.
        try {
            result = db.delete("draft", getSql("id = ?"),
                    new String[] { draftId });
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
        return result;
    }

    private ContentValues toValues(Draft draft) {
        ContentValues values = new ContentValues();
        values.put("id", draft.getId());
        values.put("content", draft.getContent());
        return values;
    }

    private Cursor queryById(String id) {
        return db.rawQuery(
                getSql("SELECT * FROM ", "draft", " WHERE ", "id",
                        " = ?"), new String[] { String.valueOf(id) });
    }

    private void insertDraft(Draft draft) {
        db.insert("draft", null, toValues(draft));
    }

    private void updateDraft(Draft draft) {
        // Rewrites both columns of the row whose id matches the draft's id.
        db.update("draft", toValues(draft),
                getSql("id", " = ?"), new String[] { String.valueOf(draft.getId()) });
    }
}
