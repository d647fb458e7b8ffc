/*
 * Keeps per-secret comment lists in memory, keyed by secret id, together with their paging state:
 * sort order, has-previous and has-next flags, count, last position and a loading flag. Readers go
 * through getComments, which sorts the cached list in place by floor and hands back that same
 * list, so the methods that call it edit the cache directly. setSort and the list mutators notify
 * observers with UPDATE and the secret id when they change something; the flag, count and position
 * setters never notify.
 */
package com.qualeto.android.mimi.models.cache.impl;

import com.qualeto.android.mimi.models.FloorComparator;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.cache.ObservableCache.ChangeType;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.Sort;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentListCache extends ObservableCache {

    /**
     * Cached comment lists per secret id; getComments creates an entry when it is missing, and
     * loadAroundFloor replaces the entry with a trimmed window.
     */
    private Map<String, List<Comment>> comments = new HashMap<String, List<Comment>>();
    private Map<String, Sort> sorts = new HashMap<String, Sort>();
    private Map<String, Boolean> hasPrevFlags = new HashMap<String, Boolean>();
    private Map<String, Boolean> hasNextFlags = new HashMap<String, Boolean>();
    private Map<String, Integer> counts = new HashMap<String, Integer>();
    private Map<String, Integer> lastPositions = new HashMap<String, Integer>();
    private Map<String, Boolean> loadingFlags = new HashMap<String, Boolean>();

    /**
     * Falls back to ASC and stores it, so the default sticks for that secret without notifying
     * observers.
     */
    public Sort getSort(final String secretId) {
        Sort sort = sorts.get(secretId);

        if (sort == null) {
            sort = Sort.ASC;
            sorts.put(secretId, sort);
        }

        return sort;
    }

    public void setSort(final String secretId, Sort sort) {
        sorts.put(secretId, sort);
        notifyObservers(ChangeType.UPDATE, secretId);
    }

    /**
     * A missing entry reads as false, because BooleanUtils.toBoolean maps null to false; hasNext
     * behaves the same way.
     */
    public boolean hasPrev(final String secretId) {
        return org.apache.commons.lang.BooleanUtils.toBoolean(hasPrevFlags.get(secretId));
    }

    public void setHasPrev(final String secretId, boolean hasPrev) {
        this.hasPrevFlags.put(secretId, hasPrev);
    }

    public boolean hasNext(final String secretId) {
        return org.apache.commons.lang.BooleanUtils.toBoolean(hasNextFlags.get(secretId));
    }

    public void setHasNext(final String secretId, boolean hasNext) {
        this.hasNextFlags.put(secretId, hasNext);
    }

    /**
     * A missing count, like a missing last position below, reads as 0.
     */
    public int getCount(final String secretId) {
        Integer count = counts.get(secretId);
        return count == null ? 0 : count;
    }

    public void setCount(final String secretId, int count) {
        counts.put(secretId, count);
    }

    public int getLastPosition(final String secretId) {
        Integer position = lastPositions.get(secretId);
        return position == null ? 0 : position;
    }

    public void setLastPosition(final String secretId, int position) {
        lastPositions.put(secretId, position);
    }

    public void setLoading(final String secretId, boolean loading) {
        loadingFlags.put(secretId, loading);
    }

    /**
     * Returns the live cached list, not a copy. A missing or empty entry is replaced by a new
     * ArrayList stored under the id, so callers never get null.
     */
    public List<Comment> getComments(String secretId) {
        List<Comment> cs = comments.get(secretId);

        if (cs == null || cs.isEmpty()) {
            cs = new ArrayList<Comment>();
            comments.put(secretId, cs);
        }

        // Sorting happens on every call, so comments appended by addComments only take floor order
        // on the next read.
        Collections.sort(cs, new FloorComparator(getSort(secretId)));

        //为确保清空单评论列表的reply字段
        for (Comment comment : cs) {
            comment.setReplies(null);
        }

        return cs;
    }

    public void setComments(String secretId, List<Comment> cs) {
        comments.put(secretId, cs);
        notifyObservers(ChangeType.UPDATE, secretId);
    }

    /**
     * Appends to the list after getComments has sorted it, so the new comments sit at the end
     * until the next getComments call.
     */
    public void addComments(String secretId, List<Comment> cs) {
        getComments(secretId).addAll(cs);
        notifyObservers(ChangeType.UPDATE, secretId);
    }

    public void removeComment(String secretId, Comment comment) {
        List<Comment> cs = getComments(secretId);
        // Matches by id with the null-safe StringUtils.equals and removes only the first match.
        // Returning right after remove keeps the captured len and index from going stale.
        for (int i = 0, len = cs.size(); i < len; i++) {
            if (org.apache.commons.lang.StringUtils.equals(cs.get(i).getId(), comment.getId())) {
                cs.remove(i);
                notifyObservers(ChangeType.UPDATE, secretId);
                return;
            }
        }
    }

    /**
     * Copies the four like and dislike fields from the passed comment into the first cached
     * comment with the same id. Observers are notified only when a match is found.
     */
    public void updateLikes(String secretId, Comment comment) {
        List<Comment> cs = getComments(secretId);
        for (int i = 0, len = cs.size(); i < len; i++) {
            Comment c = cs.get(i);
            if (org.apache.commons.lang.StringUtils.equals(c.getId(), comment.getId())) {
                c.setLikedCount(comment.getLikedCount());
                c.setLikedByCurUser(comment.isLikedByCurUser());
                c.setDislikedCount(comment.getDislikedCount());
                c.setDislikedByCurUser(comment.isDislikedByCurUser());
                notifyObservers(ChangeType.UPDATE, secretId);
                return;
            }
        }
    }

    /**
     * Replaces the contents of the matched comment's replies list in place rather than swapping in
     * the passed list.
     */
    public void updateReplies(String secretId, Comment comment) {
        List<Comment> cs = getComments(secretId);
        for (int i = 0, len = cs.size(); i < len; i++) {
            Comment c = cs.get(i);
            if (org.apache.commons.lang.StringUtils.equals(c.getId(), comment.getId())) {
                c.getReplies().clear();
                c.getReplies().addAll(comment.getReplies());
                notifyObservers(ChangeType.UPDATE, secretId);
                return;
            }
        }
    }

    /**
     * Trims the cached list to a window of up to 101 comments around the given floor, and sets the
     * paging flags from where that window sits in the full list. Does nothing when the list is
     * missing or empty.
     */
    public void loadAroundFloor(String secretId, int floor) {
        List<Comment> all = comments.get(secretId);

        if (!AppUtils.isCollectionEmpty(all)) {
            Collections.sort(all, new FloorComparator(getSort(secretId)));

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

            // With 200 comments and the floor at index 120, left is 70 and right is 170, which
            // gives 101 comments. With the floor at index 10, left clamps to 0 and right is 60.
            int left = Math.max(0, i - 50);
            int right = Math.min(all.size() - 1, i + 50);
            List<Comment> subComments = new ArrayList<Comment>();
            for (int j = left; j <= right; j++) {
                subComments.add(all.get(j));
            }
            comments.put(secretId, subComments);

            // In the index-120 example both flags are true, since 70 > 0 and 170 < 199. Any window
            // that reaches index 199 gets hasNext false.
            boolean hasPrev = left > 0;
            boolean hasNext = right >= all.size() - 1 ? false : true;
            hasPrevFlags.put(secretId, hasPrev);
            hasNextFlags.put(secretId, hasNext);
            notifyObservers(ChangeType.UPDATE, secretId);
        }
    }
}
