/*
 * Holds two kinds of comment data per secret. Server comment lists are split by CommentListType
 * into COMMENT and HOT_COMMENT; they sit in memory and are loaded from and persisted through
 * SecretCommentDao. Local comments live in a map that is read lazily from the file cache under
 * "localComments" and written back on a background thread. A secret's entry must be filled by
 * getCommentLists, setCommentLists or putCommentLists before loadWindowAroundFloor, addComments or
 * replaceComments run, and before removeComment handles a non-local comment, since these read the
 * entry without a null check.
 */
package com.qualeto.android.mimi.models.cache.impl;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.FloorComparator;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.cache.ObservableCache.ChangeType;
import com.qualeto.android.mimi.models.secret.SecretCommentDao;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.CommentListType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.secret.Sort;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistedCommentCache extends ObservableCache {

    private static final Logger LOG = LoggerFactory.getLogger(PersistedCommentCache.class);

    private SecretCommentDao commentDao;
    private FileCache store;

    /**
     * Per secret id, a map from list type to its comments. The lists are shared with callers of
     * getCommentLists, so edits on either side touch the same lists.
     */
    private Map<String, Map<CommentListType, List<Comment>>> commentsBySecret;

    /**
     * Stays null until the first getLocalComments call, which loads it from the file cache.
     */
    private Map<String, List<Comment>> localCommentMap;

    public PersistedCommentCache(SQLiteDatabase database) {
        commentDao = new SecretCommentDao(database);
        commentsBySecret = new HashMap<String, Map<CommentListType, List<Comment>>>();
        store = AppModels.getInstance().getFileCache();
    }

    /**
     * Returns null when the secret has no local comments.
     */
    public List<Comment> getLocalComments(String secretId) {
        if (localCommentMap == null) {
            localCommentMap = loadLocalComments();
        }

        return localCommentMap.get(secretId);
    }

    /**
     * Clears the DAO and the in-memory lists; local comments are left as they are.
     */
    public void clearAll() {
        commentDao.deleteAll();
        commentsBySecret.clear();
    }

    /**
     * Matches local comments by comment time in milliseconds, not by id. The first match is
     * removed, the map is persisted and true is returned; returning right after remove stops the
     * for-each from continuing over the changed list.
     */
    private boolean removeLocalComment(String secretId, Comment comment) {
        List<Comment> localComments = getLocalComments(secretId);

        if (localComments != null) {
            for (Comment localComment : localComments) {
                if (comment.getCommentTime().getTime() == localComment.getCommentTime().getTime()) {
                    localComments.remove(localComment);
                    saveLocalComments();
                    return true;
                }
            }
        }

        return false;
    }

    private void saveLocalComments() {
        // Copying the outer map and the lists inside keeps later changes out of the background write.
        final Map<String, List<Comment>> snapshot = new HashMap<String, List<Comment>>();
        for (Map.Entry<String, List<Comment>> entry : localCommentMap.entrySet()) {
            snapshot.put(entry.getKey(), new ArrayList<Comment>(entry.getValue()));
        }
        // The write runs off the calling thread and its failures are only logged, so callers never
        // see them.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    store.writeObject("localComments", snapshot);
                } catch (Exception e) {
                    LOG.error(e.toString(), e);
                }
            }
        });
    }

    /**
     * A read failure is logged and treated like no data, which yields an empty map.
     */
    private Map<String, List<Comment>> loadLocalComments() {
        Map<String, List<Comment>> result = null;

        try {
            result = store.read("localComments", new TypeReference<Map<String, List<Comment>>>() {
            });
        } catch (Exception e) {
            LOG.error(e.toString(), e);
        }

        if (result == null) {
            result = new HashMap<String, List<Comment>>();
        } else {
            // Dropping comments with no time keeps removeLocalComment's time comparison from
            // meeting a null. Any status other than SUCCESS is turned into FAILED.
            for (String key : result.keySet()) {
                Iterator<Comment> iterator = result.get(key).iterator();
                while (iterator.hasNext()) {
                    Comment comment = iterator.next();
                    if (comment.getCommentTime() == null) {
                        iterator.remove();
                    } else if (comment.getStatus() != Comment.CommentStatus.SUCCESS) {
                        comment.setStatus(Comment.CommentStatus.FAILED);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Loads from the DAO when the secret has no entry or an empty map. It stores the result
     * through putCommentLists, which notifies observers even on this read. The COMMENT list is
     * then sorted in place by floor with the caller's sort, and the replies of hot comments are
     * set to null.
     */
    public Map<CommentListType, List<Comment>> getCommentLists(String secretId, Sort sort) {
        Map<CommentListType, List<Comment>> lists = commentsBySecret.get(secretId);

        if (lists == null || lists.isEmpty()) {
            lists = commentDao.findBySecretId(secretId);
            putCommentLists(secretId, lists);
        }

        Collections.sort(lists.get(CommentListType.COMMENT), new FloorComparator(sort));

        for (Comment comment : lists.get(CommentListType.HOT_COMMENT)) {
            comment.setReplies(null);
        }

        return lists;
    }

    /**
     * Builds a fresh two-entry map that holds the given lists by reference, and stores it in
     * memory only; nothing is written to the DAO here.
     */
    public void setCommentLists(String secretId, List<Comment> cs, List<Comment> hcs) {
        final Map<CommentListType, List<Comment>> lists = new HashMap<CommentListType, List<Comment>>();
        lists.put(CommentListType.COMMENT, cs);
        lists.put(CommentListType.HOT_COMMENT, hcs);
        putCommentLists(secretId, lists);

        notifyObservers(ChangeType.UPDATE, secretId);
    }

    /**
     * Replaces the secret's whole entry with the map as given.
     */
    public void putCommentLists(String secretId, Map<CommentListType, List<Comment>> lists) {
        commentsBySecret.put(secretId, lists);
        notifyObservers(ChangeType.UPDATE, secretId);
    }

    /**
     * Keeps up to 50 comments on each side of the floor's index after sorting by the given sort.
     * The trimmed lists are written through replaceBySecretId, and the paging flags are set on the
     * Secret; observers are not notified.
     */
    public void loadWindowAroundFloor(Secret secret, int floor, Sort sort) {
        Map<CommentListType, List<Comment>> lists = commentsBySecret.get(secret.getId());

        // An empty COMMENT list leaves everything unchanged, including the flags on the Secret.
        List<Comment> all = lists.get(CommentListType.COMMENT);

        if (!all.isEmpty()) {
            Collections.sort(all, new FloorComparator(sort));

            int i = 0;
            for (; i < all.size(); i++) {
                if (all.get(i).getFloor() == floor) {
                    break;
                }
            }
            // floor not found: start from the first comment
            if (i >= all.size()) {
                i = 0;
            }

            // For 60 comments with the floor at index 5, the window covers indexes 0 to 55. That
            // makes hasPrev false, and hasNext true because 55 < 59.
            int left = Math.max(0, i - 50);
            int right = Math.min(all.size() - 1, i + 50);
            List<Comment> subComments = new ArrayList<Comment>();
            for (int j = left; j <= right; j++) {
                subComments.add(all.get(j));
            }
            lists.put(CommentListType.COMMENT, subComments);
            commentDao.replaceBySecretId(secret.getId(), lists);

            boolean hasPrev = left > 0;
            boolean hasNext = right >= all.size() - 1 ? false : true;
            secret.setHasPrev(hasPrev);
            secret.setHasNext(hasNext);
        }
    }

    /**
     * Appends without re-sorting; floor order comes back on the next getCommentLists call.
     */
    public void addComments(String secretId, List<Comment> cs) {
        commentsBySecret.get(secretId).get(CommentListType.COMMENT).addAll(cs);
        notifyObservers(ChangeType.UPDATE, secretId);
    }

    /**
     * Refills the same list instance, so references already handed out see the new contents.
     */
    public void replaceComments(String secretId, List<Comment> cs) {
        List<Comment> comments = commentsBySecret.get(secretId).get(CommentListType.COMMENT);
        comments.clear();
        comments.addAll(cs);
        notifyObservers(ChangeType.UPDATE, secretId);
    }

    public void removeComment(String secretId, Comment comment) {
        // Tries the local comments first. Only when no local comment matches does it remove the
        // first id match from both the hot list and the normal list and delete the comment through
        // the DAO. Observers are notified in both cases.
        if (!removeLocalComment(secretId, comment)) {
            Map<CommentListType, List<Comment>> lists = commentsBySecret.get(secretId);

            List<Comment> hotComments = lists.get(CommentListType.HOT_COMMENT);
            List<Comment> comments = lists.get(CommentListType.COMMENT);

            for (int i = 0, len = hotComments.size(); i < len; i++) {
                if (org.apache.commons.lang.StringUtils.equals(hotComments.get(i).getId(), comment.getId())) {
                    hotComments.remove(i);
                    break;
                }
            }

            for (int i = 0, len = comments.size(); i < len; i++) {
                if (org.apache.commons.lang.StringUtils.equals(comments.get(i).getId(), comment.getId())) {
                    comments.remove(i);
                    break;
                }
            }

            commentDao.delete(comment);
            notifyObservers(ChangeType.UPDATE, secretId);
        } else {
            notifyObservers(ChangeType.UPDATE, secretId);
        }
    }

    public void updateLikes(String secretId, Comment comment) {
        if (commentsBySecret == null) {
            localCommentMap = new HashMap<String, List<Comment>>();
        }

        // Acts only when the secret's lists are in memory. Both lists are searched, so a comment
        // present in each gets both copies updated. Observers hear of it only if at least one
        // match was found.
        Map<CommentListType, List<Comment>> lists = commentsBySecret.get(secretId);
        if (lists != null) {
            boolean updated = false;

            List<Comment> hotComments = lists.get(CommentListType.HOT_COMMENT);
            List<Comment> comments = lists.get(CommentListType.COMMENT);

            for (int i = 0, len = hotComments.size(); i < len; i++) {
                Comment c = hotComments.get(i);
                if (org.apache.commons.lang.StringUtils.equals(c.getId(), comment.getId())) {
                    c.setLikedCount(comment.getLikedCount());
                    c.setLikedByCurUser(comment.isLikedByCurUser());
                    c.setDislikedCount(comment.getDislikedCount());
                    c.setDislikedByCurUser(comment.isDislikedByCurUser());
                    updated = true;
                    break;
                }
            }

            for (int i = 0, len = comments.size(); i < len; i++) {
                Comment c = comments.get(i);
                if (org.apache.commons.lang.StringUtils.equals(c.getId(), comment.getId())) {
                    c.setLikedCount(comment.getLikedCount());
                    c.setLikedByCurUser(comment.isLikedByCurUser());
                    c.setDislikedCount(comment.getDislikedCount());
                    c.setDislikedByCurUser(comment.isDislikedByCurUser());
                    updated = true;
                    break;
                }
            }

            if (updated) {
                notifyObservers(ChangeType.UPDATE, secretId);
            }
        }
    }

    /**
     * Follows the same pattern as updateLikes, but replaces the contents of each match's replies
     * list in place.
     */
    public void updateReplies(String secretId, Comment comment) {
        Map<CommentListType, List<Comment>> lists = commentsBySecret.get(secretId);
        if (lists != null) {
            boolean updated = false;

            List<Comment> hotComments = lists.get(CommentListType.HOT_COMMENT);
            List<Comment> comments = lists.get(CommentListType.COMMENT);

            for (int i = 0, len = hotComments.size(); i < len; i++) {
                Comment c = hotComments.get(i);
                if (org.apache.commons.lang.StringUtils.equals(c.getId(), comment.getId())) {
                    c.getReplies().clear();
                    c.getReplies().addAll(comment.getReplies());
                    updated = true;
                    break;
                }
            }

            for (int i = 0, len = comments.size(); i < len; i++) {
                Comment c = comments.get(i);
                if (org.apache.commons.lang.StringUtils.equals(c.getId(), comment.getId())) {
                    c.getReplies().clear();
                    c.getReplies().addAll(comment.getReplies());
                    updated = true;
                    break;
                }
            }

            if (updated) {
                notifyObservers(ChangeType.UPDATE, secretId);
            }
        }
    }
}
