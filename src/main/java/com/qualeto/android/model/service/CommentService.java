/*
 * Keeps two per-secret comment caches on a lazily created singleton. Local comments, keyed by
 * secret id, are read from a private file on first use and rewritten in the background after each
 * add or delete. Server comments, keyed by secret id and list type, live in memory. They are
 * loaded from CommentDao when missing and edited by add, replace and delete, and save writes a
 * trimmed first page back through the DAO. The add, replace, save and delete methods read the
 * cache without loading it, so get or put must have cached that secret first.
 */
package com.qualeto.android.model.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.model.dao.CommentDao;
import com.qualeto.android.model.datacenter.BaseDataCenter;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.domain.CommentSortComparator;
import com.qualeto.android.model.domain.LocalComment;
import com.qualeto.android.model.domain.Sort;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileComment;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentService extends BaseDataCenter{
    private final static Logger logger = LoggerFactory.getLogger(CommentService.class);

    /**
     * Number of comments save keeps as the stored first page.
     */
    private static final int COMMENT_PAGE_SIZE = 10;
    
    /**
     * Created on the first getInstance call; the private constructor makes every caller share this
     * instance and its caches.
     */
    private static CommentService instance;
    public static CommentService getInstance(){
        if(instance == null){
            instance = new CommentService();
        }
        return instance;
    }
    private CommentService(){
    }

    // map<secretId, map<type, comments>>
    private Map<String, Map<CommentListType, List<MobileComment>>> cacheSectionComments = new HashMap<>();
    private CommentDao commentDao = new CommentDao();

    /**
     * Null until the file is first read; whichever of getLocalCommentsBySecretId and
     * asyncLocalCommentFromFile fills it first wins.
     */
    private Map<String, List<LocalComment>> cacheLocalComments;
    /**
     * 返回的LocalComment，不可修改 CommentService内部维护这些对象的状态
     */
    public List<LocalComment> getLocalCommentsBySecretId(String secretId){
        if(cacheLocalComments == null){
            cacheLocalComments = getLocalCommentFromFile();
        }
        return cacheLocalComments.get(secretId);
    }

    public void addLocalComment(String secretId, LocalComment localComment){
        List<LocalComment> secretLocalComments = getLocalCommentsBySecretId(secretId);
        if(secretLocalComments == null){
            secretLocalComments = new ArrayList<>();
            cacheLocalComments.put(secretId, secretLocalComments);
        }

        // Comment time in milliseconds acts as identity: a comment whose time equals an existing
        // one is dropped and nothing is written.
        for(LocalComment comment : secretLocalComments){
            if(localComment.getCommentTime().getTime() == comment.getCommentTime().getTime()){
                return;
            }
        }
            
        secretLocalComments.add(localComment);
        syncLocalCommentToFile();
    }

    /**
     * 删除本地的评论，这个请求并不真的发送到server
     */
    public void deleteLocalComment(String secretId, LocalComment localComment){
        List<LocalComment> secretLocalComments = getLocalCommentsBySecretId(secretId);
        if(secretLocalComments != null){
            for(LocalComment comment : secretLocalComments){
                // Matches by comment time, as addLocalComment does; returning right after the
                // removal stops the loop from continuing over the changed list.
                if(localComment.getCommentTime().getTime() == comment.getCommentTime().getTime()){
                    secretLocalComments.remove(comment);
                    syncLocalCommentToFile();
                    return;
                }
            }
        }
    }

    /**
     * The file is read off the main thread, but the result is installed on the main thread only if
     * the cache is still null, so in-memory edits made meanwhile are not overwritten.
     */
    public void asyncLocalCommentFromFile(){
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Map<String, List<LocalComment>> _localComments = getLocalCommentFromFile();
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(cacheLocalComments == null){
                            cacheLocalComments = _localComments;
                        }
                    }
                });
            }
        });
    }
    
    private void syncLocalCommentToFile(){
        // The outer map and the lists inside are copied so later changes do not reach the file
        // thread mid-write.
        final Map<String, List<LocalComment>> localComments = new HashMap<>();
        for(Map.Entry<String, List<LocalComment>> entry : cacheLocalComments.entrySet()){
            localComments.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try{
                    fileHelper.writePrivate("localComments", localComments);
                }catch (Exception e){
                    logger.error(e.toString(), e);
                }
            }
        });
    }

    /**
     * A read error or missing file yields an empty map, so callers never receive null.
     */
    private Map<String, List<LocalComment>> getLocalCommentFromFile(){
        Map<String, List<LocalComment>> localComments = null;
        try{
            localComments = fileHelper.readPrivate("localComments", new TypeReference<Map<String, List<LocalComment>>>() {});
        }catch (JacksonMapper.JacksonException e){
            logger.error(e.toString(), e);
        }
        if(localComments == null){
            localComments = new HashMap<>();
        }else{
            // 初始化文件读取的LocalComment，如果不是成功的状态转变为失败
            Iterator<String> it = localComments.keySet().iterator();
            while(it.hasNext()){
                List<LocalComment> comments = localComments.get(it.next());
                for(LocalComment comment : comments){
                    // Anything read back that is not SUCCESS becomes FAILED, so only those two
                    // statuses survive a reload.
                    if(comment.getStatus() != LocalComment.CommentStatus.SUCCESS){
                        comment.setStatus(LocalComment.CommentStatus.FAILED);
                    }
                }
            }
        }
        return localComments;
    }

    /**
     * A missing or empty cache entry triggers a DAO load that is then cached; the COMMENT list is
     * sorted in place, so the cached list keeps the new order.
     */
    public Map<CommentListType, List<MobileComment>> get(String secretId, Sort sort){
        Map<CommentListType, List<MobileComment>> sectionComments = cacheSectionComments.get(secretId);
        if(sectionComments == null || sectionComments.isEmpty()){
            sectionComments = commentDao.getBySecretId(secretId);
            put(secretId, sectionComments);
        }
        Collections.sort(sectionComments.get(CommentListType.COMMENT), new CommentSortComparator(sort));
        return sectionComments;
    }

    public void put(String secretId, List<MobileComment> allComments, List<MobileComment> hotComments){
        Map<CommentListType, List<MobileComment>> sectionComments = new HashMap<>();
        sectionComments.put(CommentListType.COMMENT, allComments);
        sectionComments.put(CommentListType.HOT_COMMENT, hotComments);
        put(secretId, sectionComments);
    }

    public void put(String secretId, Map<CommentListType, List<MobileComment>> sectionComments){
        cacheSectionComments.put(secretId, sectionComments);
    }

    /**
     * Walks the COMMENT list from its end, adding every comment at or above currentMinFloor and
     * counting those below it; the comment whose count reaches min(COMMENT_PAGE_SIZE, cnt) stops
     * the walk unadded. With 30 comments all below the floor, the last 9 are taken and the tenth
     * from the end stops it.
     */
    public void save(String secretId, int currentMinFloor, Sort sort){
        Map<CommentListType, List<MobileComment>> sectionComments = cacheSectionComments.get(secretId);
        List<MobileComment> allComments = sectionComments.get(CommentListType.COMMENT);

        int cnt = allComments.size();
        if(cnt == 0){
            return;
        }

        List<MobileComment> firstPageAllComments = new ArrayList<>();
        int pageCnt = 0;
        for(int n = cnt - 1; n >= 0; n--){
            MobileComment comment = allComments.get(n);
            if(comment.getFloor() < currentMinFloor){
                pageCnt ++;
                if(pageCnt >= Math.min(COMMENT_PAGE_SIZE, cnt)){
                    break;
                }
            }
            firstPageAllComments.add(comment);
        }
        // The collected page is sorted, cut with COMMENT_PAGE_SIZE and replaces the cached COMMENT
        // list before the section map goes to the DAO, so the in-memory list shrinks too.
        Collections.sort(firstPageAllComments, new CommentSortComparator(sort));
        Utils.cut(firstPageAllComments, COMMENT_PAGE_SIZE);

        sectionComments.put(CommentListType.COMMENT, firstPageAllComments);
        commentDao.createOrUpdate(secretId, sectionComments);
    }

    /**
     * Appends to the cached COMMENT list with no sorting or saving.
     */
    public void add(String secretId, List<MobileComment> comments){
        Map<CommentListType, List<MobileComment>> sectionComments = cacheSectionComments.get(secretId);
        List<MobileComment> allComments = sectionComments.get(CommentListType.COMMENT);
        allComments.addAll(comments);

    }
    
    /**
     * Clears and refills the same list object, so anyone still holding the list from get sees the
     * new content.
     */
    public void replace(String secretId, List<MobileComment> comments){
        Map<CommentListType, List<MobileComment>> sectionComments = cacheSectionComments.get(secretId);
        List<MobileComment> allComments = sectionComments.get(CommentListType.COMMENT);
        allComments.clear();
        allComments.addAll(comments);
    }

    /**
     * Scans every list type and removes the first comment with a matching id from each, calling
     * the DAO delete once per list it is found in; break ends that list's scan right after the
     * removal.
     */
    public void delete(String secretId, MobileComment deleteComment){
        Map<CommentListType, List<MobileComment>> sectionComments = cacheSectionComments.get(secretId);
        Iterator<CommentListType> iterator = sectionComments.keySet().iterator();
        while (iterator.hasNext()){
            List<MobileComment> comments = sectionComments.get(iterator.next());
            for(MobileComment comment : comments){
                if(comment.getId().equals(deleteComment.getId())){
                    commentDao.delete(comment);
                    comments.remove(comment);
                    break;
                }
            }
        }
    }
}
