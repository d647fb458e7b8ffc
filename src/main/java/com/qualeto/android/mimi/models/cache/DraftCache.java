/*
 * Holds text drafts for comments, chats and the user profile in a map keyed by string, backed by
 * DraftDao. The constructor loads every stored draft into the map. Reads go only to the map, and
 * writes change the map and the table together. Comment and chat keys join a prefix with the
 * entity id, and the profile key is the app user's phone number.
 */
package com.qualeto.android.mimi.models.cache;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.dao.DraftDao;
import com.qualeto.android.mimi.models.entities.Draft;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DraftCache extends ObservableCache {

    private static final Logger logger = LoggerFactory.getLogger(DraftCache.class);

    private static Map<String, Draft> drafts = new HashMap<String, Draft>();
    private DraftDao draftDao;

    public DraftCache(SQLiteDatabase db) {
        this.draftDao = new DraftDao(db);

        drafts = draftDao.getAllDrafts();
    }

    public String getCommentDraft(String entityId) {
        return getDraftContent(buildDraftKey("comment_", entityId));
    }

    public String getChatDraft(String chatEntityId) {
        return getDraftContent(buildDraftKey("chat_", chatEntityId));
    }

    /**
     * This key has no prefix, so it is the bare phone number from the user service.
     */
    public String getProfileDraft() {
        return getDraftContent(AppModels.getInstance().getUserService().getAppUserInfo().getPhoneNumber());
    }

    private String getDraftContent(String key) {
        String content = null;
        if (key != null) {
            Draft draft = drafts.get(key);
            if (draft != null)
                content = draft.getContent();
        }

        return content;
    }

    public void setCommentDraft(String entityId, String content) {
        saveDraft(buildDraftKey("comment_", entityId), content);
    }

    public void setChatDraft(String chatEntityId, String content) {
        saveDraft(buildDraftKey("chat_", chatEntityId), content);
    }

    /**
     * A null id gives a null key, which makes reads return null and saves do nothing; for example,
     * id "42" with prefix "comment_" gives "comment_42".
     */
    private String buildDraftKey(String prefix, String entityId) {
        return (entityId != null) ? (prefix + entityId) : null;
    }

    private void saveDraft(String key, String content) {
        if (key != null) {
            String originalContent = getDraftContent(key);
            // nothing to do when both are empty or the text is unchanged
            if (StringUtils.isBlank(originalContent) ? StringUtils.isBlank(content) : originalContent.equals(content)) return;

            // When StringUtils.isBlank(content) holds, the draft is removed from both the map and the table
            // instead of being stored.
            if (StringUtils.isBlank(content)) {
                drafts.remove(key);
                draftDao.deleteDraft(key);
            } else {
                // An existing Draft object is updated in place so its id stays the same; a new one
                // is created only when none exists, with the key as its id.
                Draft draft = drafts.get(key);
                if (draft == null) {
                    draft = new Draft();
                    draft.setId(key);
                }
                draft.setContent(content);
                drafts.put(key, draft);
                draftDao.saveDraft(draft);
            }
        }
    }
}
