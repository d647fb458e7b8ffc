/*
 * Feeds a pinned-header list with comment rows in up to two sections, a hot section and an
 * all-comments section, plus prev/next load-more rows and comments posted on this device. Server
 * comments and load-more markers share commentObjects, hot comments sit in hotComments and local
 * comments in localComments. updateSectionMap rebuilds the section layout from these lists, and
 * most mutators end by rebuilding it and calling notifyDataSetChanged so the list redraws. getItem
 * merges server and local comments in an order chosen by sort, and getItemView picks one of two
 * row layouts by the class of the item. Each local comment's send status decides whether the like,
 * sending or failed indicator shows.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.CommentSortComparator;
import com.qualeto.android.model.domain.LocalComment;
import com.qualeto.android.model.domain.SectionMap;
import com.qualeto.android.model.domain.Sort;
import com.qualeto.android.model.helper.LinkifyHelper;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileComment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class CommentListAdapter extends SectionedBaseAdapter {

    /**
     * Section keys for the section map; title() gives the header text, and only ALL shows the sort
     * control in getSectionHeaderView.
     */
    public enum CommentSection {

        HOT("精彩评论"), ALL("全部评论"),;

        private String title;

        CommentSection(String title) {
            this.title = title;
        }

        public String title() {
            return title;
        }

    }

    /**
     * View type ids returned by getItemViewType; they must stay within 0 to getItemViewTypeCount()
     * - 1 for Android's row recycling to accept them.
     */
    private static final int TYPE_COMMENT   = 0;
    private static final int TYPE_LOAD_MORE = 1;

    /**
     * Hot comments for the first section; as filled here it only holds MobileComment objects.
     */
    private List<Object>               hotComments;
    /**
     * Server comments for the ALL section, mixed with CommentListLoadMoreItem markers: a prev
     * marker at index 0 and a next marker at the end once updateSectionMap adds them. Code that
     * wants only comments skips entries that are not MobileComment, as getAllComments and the
     * private helpers do.
     */
    private List<Object>               commentObjects;

    /**
     * Comments posted on this device, ordered by sortLocalComments; getItem places them after the
     * server comments when sort is ASC and before them otherwise.
     */
    private List<LocalComment>         localComments;

    private SectionMap<CommentSection, Object> sectionMap;

    private LayoutInflater inflater;
    private Context context;

    private boolean hasPrev;
    /**
     * Starts true, so the first updateSectionMap on a new adapter appends a next marker unless
     * set() or setHasNext turns it off first.
     */
    private boolean hasNext = true;
    private Sort sort;

    private int commentTextColorNormal;
    private int commentTextColorHighlight;

    /**
     * One builder shared by every row's info line; displayComment clears it after each use so text
     * from one row never carries into the next.
     */
    private SpannableStringBuilder informationsBuilder;

    private DisplayImageOptions displayImageOptions;

    private static final String FLOOR = "楼";
    private static final String AUTHOR = "楼主";

    public CommentListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.sectionMap = new SectionMap<CommentSection, Object>();
        this.hotComments = new ArrayList<Object>();
        this.commentObjects = new ArrayList<Object>();
        this.localComments = new ArrayList<LocalComment>();

        Resources res = context.getResources();
        commentTextColorNormal = res.getColor(R.color.comment_text_color_normal);
        commentTextColorHighlight = res.getColor(R.color.comment_text_color_hightlight);
        informationsBuilder = new SpannableStringBuilder();
        displayImageOptions = Utils.getAvatarDisplayImageOptions(res
                .getDimensionPixelSize(R.dimen.comment_item_avatar_size));
    }

    /**
     * Replaces hot comments, server comments and paging flags together. Clearing commentObjects
     * also drops any load-more markers, which updateSectionMap then re-creates from hasPrev and
     * hasNext; local comments are left as they are.
     */
    public void set(List<MobileComment> hotComments, List<MobileComment> comments
            , boolean hasPrev, boolean hasNext, Sort sort) {
        this.hasPrev = hasPrev;
        this.hasNext = hasNext;
        this.hotComments.clear();
        for(MobileComment comment : hotComments) {
            this.hotComments.add(comment);
        }
        this.commentObjects.clear();
        for(MobileComment comment : comments) {
            this.commentObjects.add(comment);
        }
        this.sort = sort;
        updateSectionMap();
        notifyDataSetChanged();
    }

    /**
     * Replaces the server comments and prunes local comments that are already SUCCESS: on a sort
     * change (aboutSort) all of them go, otherwise only those whose id now appears in comments, so
     * a sent comment does not show twice. Local comments not yet SUCCESS always stay.
     */
    public void setComments(List<MobileComment> comments
            , boolean aboutSort) {
        this.commentObjects.clear();
        for(MobileComment comment : comments) {
            this.commentObjects.add(comment);
        }
        // Removal goes through the iterator, because removing from localComments inside a for-each
        // would throw ConcurrentModificationException.
        Iterator<LocalComment> it = localComments.iterator();
        while(it.hasNext()) {
            LocalComment localComment = it.next();
            if(localComment.getStatus() == LocalComment.CommentStatus.SUCCESS) {
                if(aboutSort) {
                    it.remove();
                }  else {
                    for(Object obj : comments) {
                        if(!(obj instanceof MobileComment)) {
                            continue;
                        }
                        MobileComment comment = (MobileComment)obj;
                        if(StringUtils.equals(comment.getId(), localComment.getId())) {
                            it.remove();
                            break;
                        }

                    }
                }
            }
        }
        sortLocalComments();
        updateSectionMap();
        notifyDataSetChanged();
    }

    /**
     * Resets the prev marker to INIT before storing the flag; the section map is not rebuilt and
     * the list is not redrawn here.
     */
    public void setHasPrev(boolean hasPrev) {
        CommentListLoadMoreItem prevLoadMoreItem = getLoadMoreItemByType(CommentListLoadMoreItem.TYPE_LOAD_PREV);
        if(prevLoadMoreItem != null) {
            prevLoadMoreItem.setLoadStatus(CommentLoadStatus.INIT);
        }
        this.hasPrev = hasPrev;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public void setSort(Sort sort) {
        this.sort = sort;
    }

    /**
     * The marker for loadType must already be in commentObjects, since the result is used without
     * a null check.
     */
    public void setLoadingComments(int loadType) {
        CommentListLoadMoreItem item = getLoadMoreItemByType(loadType);
        item.setLoadStatus(CommentLoadStatus.LOADING);
        notifyDataSetChanged();
    }

    /**
     * Puts both markers, where present, back to INIT; notifyDataSetChanged is not called here.
     */
    public void resetCommentLoadingStatus() {
        CommentListLoadMoreItem prevLoadMoreItem = getLoadMoreItemByType(CommentListLoadMoreItem.TYPE_LOAD_PREV);
        if(prevLoadMoreItem != null) {
            prevLoadMoreItem.setLoadStatus(CommentLoadStatus.INIT);
        }
        CommentListLoadMoreItem nextLoadMoreItem = getLoadMoreItemByType(CommentListLoadMoreItem.TYPE_LOAD_NEXT);
        if(nextLoadMoreItem != null) {
            nextLoadMoreItem.setLoadStatus(CommentLoadStatus.INIT);
        }
    }

    /**
     * Null-safe version of setLoadingComments that accepts any status and redraws even when no
     * marker matches.
     */
    public void updateCommentSectionLoadingStatus(int loadType, CommentLoadStatus status) {
        CommentListLoadMoreItem item = getLoadMoreItemByType(loadType);
        if(item != null) {
            item.setLoadStatus(status);
        }

        notifyDataSetChanged();
    }

    /**
     * Section 0 is HOT whenever hotComments is non-empty; every other case indexes the merged ALL
     * list. With ASC, positions run through commentObjects first and then localComments; with any
     * other sort, local comments come first. Example: 3 local and 10 server entries with DESC,
     * position 4 returns commentObjects.get(1).
     */
    @Override
    public Object getItem(int section, int position) {
        if(hotComments.isEmpty() || section != 0) {
            if(sort == Sort.ASC) {
                if(position < commentObjects.size()) {
                    return commentObjects.get(position);
                } else {
                    return localComments.get(position - commentObjects.size());
                }
            } else {
                if(position < localComments.size()) {
                    return localComments.get(position);
                } else {
                    return commentObjects.get(position - localComments.size());
                }
            }
        } else {
            return hotComments.get(position);
        }
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        return sectionMap.count();
    }

    /**
     * The ALL count includes load-more markers, because they live in commentObjects. Example: 20
     * server comments, prev and next markers and 2 local comments give 24 rows.
     */
    @Override
    public int getCountForSection(int section) {
        if(hotComments.isEmpty() || section != 0) {
            return commentObjects.size() + localComments.size();
        } else {
            return hotComments.size();
        }
    }

    /**
     * Anything other than a MobileComment or a load-more marker ends in an exception; local
     * comments pass because displayComment handles them as MobileComment.
     */
    @Override
    public int getItemViewType(int section, int position) {
        int itemViewType;
        Object itemObj = getItem(section, position);
        if(itemObj instanceof MobileComment) {
            itemViewType = TYPE_COMMENT;
        } else if(itemObj instanceof CommentListLoadMoreItem) {
            itemViewType = TYPE_LOAD_MORE;
        } else {
            throw new UnsupportedOperationException("Unsupported comment item : "
                    + itemObj.getClass().getName());
        }
        return itemViewType;
    }

    /**
     * Matches the two TYPE_ constants, so the list keeps a separate recycle pool for comment rows
     * and marker rows.
     */
    @Override
    public int getItemViewTypeCount() {
        return 2;
    }

    /**
     * A holder is created only for a freshly inflated view; a recycled view reuses the holder
     * stored under R.id.holder_tag, which fits because the list hands back views per view type.
     */
    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        Object holder = null;

        int type = getItemViewType(section, position);
        if(convertView == null) {
            switch (type) {
                case TYPE_COMMENT:
                    convertView = inflater.inflate(R.layout.comment_item, null);
                    holder = new CommentViewHolder(convertView);
                    break;
                case TYPE_LOAD_MORE:
                    convertView = inflater.inflate(R.layout.comment_list_load_more_item, null);
                    holder = new CommentLoadMoreViewHolder(convertView);
                    break;
                default:
                    break;
            }
            convertView.setTag(R.id.holder_tag, holder);
        } else {
            holder = convertView.getTag(R.id.holder_tag);
        }
        Object item = getItem(section, position);
        switch(type) {
            case TYPE_COMMENT :
                // Section and position are stored on the row, and on its text view in
                // displayComment, so the item can be looked up again through getItem.
                convertView.setTag(R.id.secret_comment_list_section, section);
                convertView.setTag(R.id.secret_comment_list_position, position);
                displayComment(section, position, (CommentViewHolder)holder);
                break;
            case TYPE_LOAD_MORE :
                displayLoadMoreItem((CommentListLoadMoreItem)item, (CommentLoadMoreViewHolder) holder);
                break;
            default:
                break;
        }
        return convertView;
    }

    private void displayComment(int section, int position, CommentViewHolder vholder) {
        // Unsent local comments hide the info line but keep the avatar and text.
        MobileComment comment = (MobileComment)getItem(section, position);

        ImageLoader.getInstance().displayImage(comment.getScopedUser().getAvatar(), vholder.avatarView, displayImageOptions);
        EmoticonHelper.setEmoticonText(vholder.commentView, comment.getContent());
        // Comments flagged isSecretAuthor are drawn in the highlight colour, all others in the
        // normal colour.
        vholder.commentView.setTextColor(comment.isSecretAuthor() ? commentTextColorHighlight
                : commentTextColorNormal);
        vholder.commentView.setTag(R.id.secret_comment_list_section, section);
        vholder.commentView.setTag(R.id.secret_comment_list_position, position);
        // Links in the comment text open in WebViewActivity.
        LinkifyHelper.webLinkHandleable(vholder.commentView, new LinkifyHelper.OnLinkClickListener() {
            @Override
            public void onLinkClick(View v, String url) {
                WebViewActivity.startWithUrl(v.getContext(), url, false);
            }
        });
        setCommentStatus(vholder, comment);
        if(comment instanceof LocalComment && ((LocalComment) comment)
                .getStatus() != LocalComment.CommentStatus.SUCCESS) {
            Utils.setVisibility(vholder.infoView, View.INVISIBLE);
        } else {
            Utils.setVisibility(vholder.infoView, View.VISIBLE);
            // The info line is floor, then the author mark or a non-blank source, then display
            // time, then like count. Example: floor 12, not author, source "web", 3 likes gives
            // "12楼 • web • <time> • 3" with the small like icon; with 0 likes the count and icon
            // are left out.
            informationsBuilder.append(String.valueOf(comment.getFloor())).append(FLOOR);
            if (comment.isSecretAuthor()) {
                informationsBuilder.append(" • ");
                informationsBuilder.append(AUTHOR);
            } else if (StringUtils.isNotBlank(comment.getSource())) {
                informationsBuilder.append(" • ");
                informationsBuilder.append(comment.getSource());
            }
            informationsBuilder.append(" • ");
            informationsBuilder.append(Utils.calcDisplayTime(comment.getCommentTime()));
            int iconCommentLike = 0;
            long numUserLikeIt = comment.getLikedCount();
            if (numUserLikeIt != 0) {
                informationsBuilder.append(" • ");
                informationsBuilder.append(Utils.getFormattedNum(numUserLikeIt));
                iconCommentLike = R.drawable.ic_comment_like_small;
            }
            // A resource id of 0 means no drawable, so a recycled row that showed likes loses the
            // icon.
            vholder.infoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconCommentLike, 0);
            vholder.infoView.setText(informationsBuilder);
            informationsBuilder.clear();
        }
        // The divider is hidden under the last row of the section; since markers are counted, a
        // trailing next marker makes the last comment keep its divider.
        Utils.setVisibility(vholder.line, position == getCountForSection(section) - 1 ? View.GONE : View
                .VISIBLE);

    }

    private void displayLoadMoreItem(CommentListLoadMoreItem moreItem, CommentLoadMoreViewHolder vholder) {
        // Prev markers get an up arrow and next markers a down arrow.
        boolean isPrev = moreItem.type == CommentListLoadMoreItem.TYPE_LOAD_PREV;
        Drawable loadMore = context.getResources().getDrawable(isPrev ? R.drawable
                .ic_comment_load_more_up : R.drawable.ic_comment_load_more_down);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here from its
        // minimum size; with empty bounds nothing would show.
        loadMore.setBounds(0, 0, loadMore.getMinimumWidth(), loadMore.getMinimumHeight());
        vholder.title.setCompoundDrawables(null, null, loadMore, null);
        vholder.title.setText(moreItem.getTitle());

        // The top line is hidden on the prev marker; the bottom line shows on the prev marker, and
        // on a next marker only while hasNext holds and local comments exist.
        Utils.setVisibility(vholder.lineTop, isPrev ? View.INVISIBLE : View.VISIBLE);
        Utils.setVisibility(vholder.lineBottom, isPrev || (hasNext && localComments.size() > 0) ? View.VISIBLE
                : View.INVISIBLE);

        // LOADING shows the spinner, RELOAD the reload icon; INIT, and the null status a new
        // marker starts with, show the title.
        if(moreItem.getLoadStatus() == CommentLoadStatus.LOADING) {
            Utils.setVisibility(vholder.loading, View.VISIBLE);
            Utils.setVisibility(vholder.reload, View.GONE);
            Utils.setVisibility(vholder.title, View.GONE);
        } else if(moreItem.getLoadStatus() == CommentLoadStatus.RELOAD) {
            Utils.setVisibility(vholder.loading, View.GONE);
            Utils.setVisibility(vholder.reload, View.VISIBLE);
            Utils.setVisibility(vholder.title, View.GONE);
        } else {
            Utils.setVisibility(vholder.loading, View.GONE);
            Utils.setVisibility(vholder.reload, View.GONE);
            Utils.setVisibility(vholder.title, View.VISIBLE);
        }

        // The container is tagged with the marker type, TYPE_LOAD_PREV or TYPE_LOAD_NEXT, so
        // whoever reads the tag can tell which direction was tapped.
        vholder.container.setTag(moreItem.type);
    }

    /**
     * Sets the like, sending and failed indicators from the comment's send state; server comments
     * count as sent.
     */
    private void setCommentStatus(CommentViewHolder vholder, MobileComment comment) {
        boolean onSending = comment instanceof LocalComment
                && ((LocalComment) comment).getStatus() == LocalComment.CommentStatus.SENDING;

        boolean onFailed = comment instanceof LocalComment
                && ((LocalComment) comment).getStatus() == LocalComment.CommentStatus.FAILED;

        // Server comments are always treated as successfully sent
        boolean onSuccess = !(comment instanceof LocalComment)
                || ((LocalComment) comment).getStatus() == LocalComment.CommentStatus.SUCCESS;

        if(onSuccess) {
            // The like icon is red or gray from isLikedByCurUser; setAnimation(null) drops any
            // animation left on a recycled like view.
            vholder.likeView.setImageResource(comment.isLikedByCurUser() ? R.drawable
                    .ic_comment_like_red_big : R.drawable.ic_comment_like_gray_big);
            vholder.likeView.setAnimation(null);
        }

        // Views for other states get a null tag, so a recycled view never keeps pointing at the
        // previous row's comment.
        vholder.likeView.setTag(onSuccess ? comment : null);
        vholder.sendFailedView.setTag(!onFailed ? null : comment);
        Utils.setVisibility(vholder.likeView, onSuccess ? View.VISIBLE : View.INVISIBLE);
        Utils.setVisibility(vholder.sendingView, onSending ? View.VISIBLE : View.INVISIBLE);
        Utils.setVisibility(vholder.sendFailedView, !onFailed ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Builds the pinned header for a section; the view holder is kept in the view's plain tag.
     */
    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        CommentHeaderViewHolder vholder;
        CommentSection headerSection = sectionMap.getHeader(section);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_list_section_header, parent, false);
            vholder = new CommentHeaderViewHolder(convertView);
            convertView.setTag(vholder);
        } else {
            vholder = (CommentHeaderViewHolder) convertView.getTag();
        }
        vholder.header.setText(headerSection.title());
        Utils.setVisibility(vholder.sortContainer, headerSection == CommentSection.ALL
                ? View.VISIBLE : View.GONE);
        // ASC shows the ascending icon with "最新"; any other sort shows the descending icon with
        // "最早".
        if (sort == Sort.ASC) {
            vholder.sortIcon.setImageResource(R.drawable.ic_comment_sort_asc);
            vholder.sortDesc.setText("最新");
        } else {
            vholder.sortIcon.setImageResource(R.drawable.ic_comment_sort_desc);
            vholder.sortDesc.setText("最早");
        }

        return convertView;
    }

    /**
     * Replaces the local list, not appends to it; empty input leaves the current local comments
     * untouched.
     */
    public void addLocalComments(List<LocalComment> comments) {
        if(!Utils.isEmpty(comments)) {
            localComments.clear();
            localComments.addAll(comments);
            sortLocalComments();
            updateSectionMap();
            notifyDataSetChanged();
        }
    }

    /**
     * Appends and re-sorts, so the new comment falls into the sent or pending group by its status.
     */
    public void addLocalComment(LocalComment comment) {
        localComments.add(comment);
        sortLocalComments();
        updateSectionMap();
        notifyDataSetChanged();
    }

    /**
     * Matches by LocalComment equality; only redraws, with no re-sort and no section rebuild.
     */
    public void removeLocalComment(LocalComment comment) {
        if(localComments.remove(comment)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Copies the server-assigned id, avatar, time, floor, like state and user into the local
     * object, marks it SUCCESS, and re-sorts so it moves into the sent group. A localComment not
     * in the list is ignored.
     */
    public void updateLocalComment(MobileComment comment, LocalComment localComment) {
        if(localComments.contains(localComment)) {
            localComment.setId(comment.getId());
            localComment.setStatus(LocalComment.CommentStatus.SUCCESS);
            localComment.setAvatar(comment.getAvatar());
            localComment.setCommentTime(comment.getCommentTime());
            localComment.setFloor(comment.getFloor());
            localComment.setLikedByCurUser(comment.isLikedByCurUser());
            localComment.setLikedCount(comment.getLikedCount());
            localComment.setScopedUser(comment.getScopedUser());

            sortLocalComments();
            updateSectionMap();
            notifyDataSetChanged();
        }
    }

    /**
     * Changes only the status, without re-sorting, so the comment keeps its place until the next
     * sort.
     */
    public void updateLocalCommentStatus(LocalComment comment, LocalComment.CommentStatus commentStatus) {
        if(localComments.contains(comment)) {
            comment.setStatus(commentStatus);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the first id match from both server and hot lists; the section map is rebuilt only
     * if it already has sections.
     */
    public void remove(MobileComment comment) {
        remove(this.commentObjects, comment);
        remove(this.hotComments, comment);
        if(!sectionMap.isEmpty()) {
            updateSectionMap();
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the like flag and count onto the matching entry in both lists; local comments are not
     * touched.
     */
    public void updateCommentLiked(MobileComment comment) {
        updateCommentLiked(this.commentObjects, comment);
        updateCommentLiked(this.hotComments, comment);
        notifyDataSetChanged();
    }

    /**
     * Copies the blocked flag onto the matching entry in both the server and hot lists.
     */
    public void updateCommentBlocked(MobileComment comment) {
        updateCommentBlocked(this.commentObjects, comment);
        updateCommentBlocked(this.hotComments, comment);
        notifyDataSetChanged();
    }

    /**
     * Returns only server comments from commentObjects, skipping markers; hot and local comments
     * are not included, and getCommentsCount builds this list just to count it.
     */
    public List<MobileComment> getAllComments() {
        List<MobileComment> allComments = new ArrayList<MobileComment>();
        for(Object obj : commentObjects) {
            if(obj instanceof MobileComment) {
                allComments.add((MobileComment) obj);
            }
        }
        return allComments;
    }

    public int getCommentsCount() {
        return getAllComments().size();
    }

    public int getHotCommentsCount() {
        return hotComments.size();
    }

    /**
     * A load-more marker alone makes commentObjects non-empty, so this is false once any marker
     * exists.
     */
    public boolean isCommentEmpty() {
        return commentObjects.isEmpty() && localComments.isEmpty();
    }

    /**
     * DESC always allows it; any other sort, including null, only when there are no local
     * comments.
     */
    public boolean enableAutoLoadMore() {
        return sort == Sort.DESC ? true : localComments.isEmpty();
    }

    /**
     * Builds a fresh map and hands it to sectionMap.update. HOT is added only when both hot and
     * server lists are non-empty; with no server entries, ALL is backed by the local list instead.
     * The prev marker is added only when server entries exist, the next marker whenever hasNext
     * holds.
     */
    public void updateSectionMap() {
        SectionMap<CommentSection, Object> sm = new SectionMap<CommentSection, Object>();
        if(!commentObjects.isEmpty()) {
            if(!hotComments.isEmpty()) {
                sm.add(CommentSection.HOT, hotComments);
            }
            sm.add(CommentSection.ALL, this.commentObjects);
            if(hasPrev) {
                CommentListLoadMoreItem item = getLoadMoreItemByType(CommentListLoadMoreItem.TYPE_LOAD_PREV);
                // Existing markers are reused, so repeated rebuilds never add a second marker of
                // the same type.
                if(item == null) {
                    CommentListLoadMoreItem loadMoreItem = new CommentListLoadMoreItem(CommentListLoadMoreItem.TYPE_LOAD_PREV);
                    this.commentObjects.add(0, loadMoreItem);
                }
            }
        } else if(!localComments.isEmpty()) {
            sm.add(CommentSection.ALL, this.localComments);
        }
        if(hasNext) {
            CommentListLoadMoreItem item = getLoadMoreItemByType(CommentListLoadMoreItem.TYPE_LOAD_NEXT);
            if(item == null) {
                CommentListLoadMoreItem loadMoreItem = new CommentListLoadMoreItem(CommentListLoadMoreItem.TYPE_LOAD_NEXT);
                this.commentObjects.add(loadMoreItem);
            }
        }
        sectionMap.update(sm);
    }

    /**
     * Maps a flat list position to the floor of the comment there, for the ALL section only; every
     * other case, or an ALL section with no comments, gives 1. Position -1 gives the first
     * comment's floor, and positions past the end clamp to the last comment.
     */
    public int getRecordFloor(int lastVisiblePosition) {
        int recordFloor;
        int section = getSectionForPosition(lastVisiblePosition);
        int position = getPositionInSectionForPosition(lastVisiblePosition);
        CommentSection headerSection = sectionMap.getHeader(section);
        if(headerSection == CommentSection.ALL) {
            List<Object> sectionComments = sectionMap.getData(section);
            // Markers are dropped here, so tmpComments indexes real comments only.
            List<MobileComment> tmpComments = new ArrayList<MobileComment>();
            for(Object obj : sectionComments) {
                if(obj instanceof MobileComment) {
                    tmpComments.add((MobileComment)obj);
                }
            }
            if(tmpComments.isEmpty()) {
                recordFloor = 1;
            } else if(position == -1) {
                recordFloor = tmpComments.get(0).getFloor();
            } else {
                // With hasPrev the prev marker sits at index 0, so positions shift back by one.
                // Example: hasPrev and position 3 give tmpComments.get(2); position 0 lands on the
                // marker and yields the first comment's floor.
                int positionInList = hasPrev ? position - 1 : position;
                if(positionInList == -1) {
                    recordFloor = tmpComments.get(0).getFloor();
                } else if(positionInList < tmpComments.size()){
                    recordFloor = tmpComments.get(positionInList).getFloor();
                } else {
                    recordFloor = tmpComments.get(tmpComments.size() - 1).getFloor();
                }
            }
        } else {
            recordFloor = 1;
        }

        return recordFloor;
    }

    /**
     * Removes the first comment whose id matches; the break is needed because continuing the
     * for-each after removing would throw ConcurrentModificationException.
     */
    private void remove(List<Object> comments, MobileComment comment) {
        for(Object obj : comments) {
            if(!(obj instanceof MobileComment)) {
                continue;
            }
            MobileComment c = (MobileComment)obj;
            if(c.getId().equals(comment.getId())) {
                comments.remove(c);
                break;
            }
        }
    }

    /**
     * Copies like state onto the first comment with a matching id and stops there.
     */
    private void updateCommentLiked(List<Object> comments, MobileComment comment) {
        for(Object obj : comments) {
            if(!(obj instanceof MobileComment)) {
                continue;
            }
            MobileComment c = (MobileComment)obj;
            if(c.getId().equals(comment.getId())) {
                c.setLikedByCurUser(comment.isLikedByCurUser());
                c.setLikedCount(comment.getLikedCount());
                break;
            }
        }
    }

    /**
     * Copies the blocked flag onto the first comment with a matching id and stops there.
     */
    private void updateCommentBlocked(List<Object> comments, MobileComment comment) {
        for(Object obj : comments) {
            if(!(obj instanceof MobileComment)) {
                continue;
            }
            MobileComment c = (MobileComment)obj;
            if(c.getId().equals(comment.getId())) {
                c.setBlocked(comment.isBlocked());
                break;
            }
        }
    }

    /**
     * Returns the first marker of loadType in commentObjects, or null; hot and local lists are
     * never searched.
     */
    public CommentListLoadMoreItem getLoadMoreItemByType(int loadType) {
        for(Object object : commentObjects) {
            if(!(object instanceof CommentListLoadMoreItem)) {
                continue;
            }
            CommentListLoadMoreItem item = (CommentListLoadMoreItem)object;
            if(item.type == loadType) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sent comments are ordered by CommentSortComparator for the current sort, pending ones by
     * comment time. The groups are joined with pending last for ASC and first otherwise, so unsent
     * comments sit at the newest end either way.
     */
    private void sortLocalComments() {
        List<LocalComment> successComments = new ArrayList<LocalComment>();
        List<LocalComment> pendingComments = new ArrayList<LocalComment>();
        for(LocalComment localComment : localComments) {
            if(localComment.getStatus() == LocalComment.CommentStatus.SUCCESS) {
                successComments.add(localComment);
            } else {
                pendingComments.add(localComment);
            }
        }
        Collections.sort(successComments, new CommentSortComparator(sort));
        Collections.sort(pendingComments, new Comparator<LocalComment>() {
            @Override
            public int compare(LocalComment lhs, LocalComment rhs) {
                if(sort == Sort.ASC) {
                    // The long difference is turned into its sign instead of being cast to int,
                    // which could overflow for gaps beyond about 24 days in milliseconds.
                    long diff = lhs.getCommentTime().getTime() - rhs.getCommentTime().getTime();
                    return diff < 0 ? -1 : (diff == 0 ? 0 : 1);
                } else if(sort == Sort.DESC) {
                    long diff = rhs.getCommentTime().getTime() - lhs.getCommentTime().getTime();
                    return diff < 0 ? -1 : (diff == 0 ? 0 : 1);
                } else {
                    // With no sort set, all pending comments compare equal, and the stable
                    // Collections.sort keeps their insertion order.
                    return 0;
                }
            }
        });
        localComments.clear();
        if(sort == Sort.ASC) {
            localComments.addAll(successComments);
            localComments.addAll(pendingComments);
        } else {
            localComments.addAll(pendingComments);
            localComments.addAll(successComments);
        }
    }

    /**
     * Header holder; the sort icon and label are looked up inside sortContainer.
     */
    private static class CommentHeaderViewHolder {

        private TextView header;
        private View     sortContainer;
        private ImageView sortIcon;
        private TextView sortDesc;

        private CommentHeaderViewHolder(View convertView) {
            this.header = (TextView)convertView.findViewById(R.id.header);
            this.sortContainer = convertView.findViewById(R.id.sort_container);
            this.sortIcon = (ImageView)this.sortContainer.findViewById(R.id.sort_icon);
            this.sortDesc = (TextView)this.sortContainer.findViewById(R.id.sort_desc);
        }

    }

    /**
     * Row holder for comments, filled once per inflated view and reused through the
     * R.id.holder_tag tag.
     */
    public static class CommentViewHolder {

        private ImageView avatarView;

        private ImageView likeView;

        private TextView commentView;

        private TextView infoView;

        private View line;

        private ImageView sendFailedView;

        private ProgressBar sendingView;

        private CommentViewHolder(View view) {
            this.avatarView = (ImageView) view.findViewById(R.id.avatar);
            this.likeView = (ImageView) view.findViewById(R.id.like);
            this.commentView = (TextView) view.findViewById(R.id.comment);
            this.infoView = (TextView) view.findViewById(R.id.comment_info);
            this.line = view.findViewById(R.id.line);

            this.sendFailedView = (ImageView)view.findViewById(R.id.failed);
            this.sendingView = (ProgressBar)view.findViewById(R.id.sending);
        }

    }

    /**
     * Holder for marker rows; container is the row view itself and carries the marker type as its
     * tag.
     */
    private static class CommentLoadMoreViewHolder {

        private View lineTop;
        private View lineBottom;
        private TextView title;
        private ProgressBar loading;
        private ImageView reload;
        private View container;

        private CommentLoadMoreViewHolder(View convertView) {
            this.container = convertView;
            this.title = (TextView)convertView.findViewById(R.id.title);
            this.lineTop = convertView.findViewById(R.id.line_top);
            this.lineBottom = convertView.findViewById(R.id.line_bottom);
            this.loading = (ProgressBar)convertView.findViewById(R.id.loading_comments);
            this.reload = (ImageView)convertView.findViewById(R.id.reload_comments);
        }
    }

    /**
     * A marker row kept inside commentObjects; type is fixed at construction, and status stays
     * null until setLoadStatus is called.
     */
    public static class CommentListLoadMoreItem {
        private int type;
        private CommentLoadStatus status;
        public static final int TYPE_LOAD_PREV = 0;
        public static final int TYPE_LOAD_NEXT = 1;

        public CommentListLoadMoreItem(int type) {
            this.type = type;
        }

        /**
         * Returns the button text for the marker type, or an empty string for any other value.
         */
        public String getTitle() {
            switch (type) {
                case TYPE_LOAD_PREV :
                    return "点击加载较早评论";
                case TYPE_LOAD_NEXT :
                    return "点击加载之后评论";
                default:
                    return "";
            }
        }

        public CommentLoadStatus getLoadStatus() {
            return status;
        }

        public void setLoadStatus(CommentLoadStatus status) {
            this.status = status;
        }

    }

    /**
     * LOADING shows the spinner, RELOAD the reload icon, INIT the title.
     */
    public enum CommentLoadStatus {
        LOADING, RELOAD, INIT
    }
}
