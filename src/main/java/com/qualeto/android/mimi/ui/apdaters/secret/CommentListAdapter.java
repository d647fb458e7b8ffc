/*
 * Backs a pinned-header list of comments with an optional hot section and an "all" section, whose
 * rows are either the server page in allComments or the author-mode page in authorModeItems.
 * Locally posted comments live in comments, with the secret-author subset in secretAuthorComments;
 * sortComments orders them, and getItem and getCountForSection join them to the server rows by
 * index arithmetic. Data changes usually end in rebuildSections, which inserts load-more rows,
 * replaces the SectionMap and notifies the list. Clicks on headers, load-more and reload rows go
 * through onClick to the injected listeners, which destroy drops.
 */
package com.qualeto.android.mimi.ui.apdaters.secret;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.FloorComparator;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.model.domain.SectionMap;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.LoadPageCommentDirection;
import com.qualeto.android.mimi.models.entities.secret.Sort;
import com.qualeto.android.mimi.ui.widgets.SecretCommentView;
import com.qualeto.android.mimi.ui.widgets.secret.CommentsPinnedHeaderListView;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class CommentListAdapter extends SectionedBaseAdapter implements View.OnClickListener {
    /**
     * Starts true, so the first rebuildSections in all-comments mode appends a DOWN load-more row
     * even before any page has arrived.
     */
    private boolean hasNext = true;
    private boolean hasPrevious;

    /**
     * Chooses the backing list for the ALL section, the sort value that applies, and which list
     * findLoadMoreItem searches.
     */
    private CommentMode mode = CommentMode.ALL_COMMENTS;

    /**
     * Typed as Object because rebuildSections mixes LoadMoreItem rows in with the Comment entries.
     */
    private List<Object> hotComments;
    private List<Object> allComments;
    private Sort sort;
    /**
     * Comments added through addComment or setComments, pending or SUCCESS; a SUCCESS one leaves
     * only when refreshComments or updateAuthorComments finds its id in a server page, or on an
     * author refresh.
     */
    private List<Comment> comments;
    /**
     * Subset of comments whose isSecretAuthor is true, in the same order; sortComments rebuilds it
     * after every sort.
     */
    private List<Comment> secretAuthorComments;
    private ScopedUser user;

    /**
     * Rows for author mode: Comment entries plus at most one StatusItem and any load-more rows.
     */
    private List<Object> authorModeItems;
    private Sort authorSort;
    private boolean authorHasPrevious;
    private boolean authorHasNext;

    /**
     * Score threshold for folding: a comment whose likes minus dislikes is at or below it is drawn
     * folded unless its id is in revealedIds.
     */
    private int minVisibleScore;

    /**
     * Maps each header to its row list; only section count and header type are read from it, while
     * rows themselves come from getItem.
     */
    private SectionMap<Section, Object> sections;

    /**
     * Ids of folded comments the user chose to open; addRevealedId adds them and updateVoteState
     * can drop them again.
     */
    private Set<String> revealedIds;

    private LayoutInflater inflater;
    private Context context;
    private DisplayMetrics metrics;
    /**
     * Width of one header title slot, used with sectionArrowWidth to place the selection arrow
     * under the active tab.
     */
    private int sectionTitleWidth;
    private int sectionArrowWidth;

    private Circle circle;

    private CommentListListener listener;
    private CommentsPinnedHeaderListView.CommentSectionHeaderClickListener headerListener;
    private SecretCommentView.SecretCommentListener commentClickListener;

    /**
     * Reads dimensions and the fold threshold once; later config changes are not seen by this
     * adapter.
     */
    public CommentListAdapter(Context context, Circle circle, CommentListListener listener, CommentsPinnedHeaderListView.CommentSectionHeaderClickListener headerListener, SecretCommentView.SecretCommentListener commentClickListener) {
        this.context = context;
        metrics = context.getResources().getDisplayMetrics();

        this.listener = listener;
        this.headerListener = headerListener;
        this.commentClickListener = commentClickListener;
        this.circle = circle;

        inflater = LayoutInflater.from(context);
        sections = new SectionMap<Section, Object>();
        revealedIds = new HashSet<String>();
        hotComments = new ArrayList<Object>();
        allComments = new ArrayList<Object>();
        comments = new ArrayList<Comment>();
        secretAuthorComments = new ArrayList<Comment>();

        authorModeItems = new ArrayList<Object>();
        // Author mode begins with an INIT status row, so bindStatus shows a spinner until
        // updateAuthorComments supplies data.
        authorModeItems.add(new StatusItem(LoadState.INIT));

        Resources res = context.getResources();
        sectionTitleWidth = res.getDimensionPixelSize(R.dimen.section_header_title_width);
        sectionArrowWidth = res.getDimensionPixelSize(R.dimen.section_header_arrow_width);
        minVisibleScore = AppConfigProvider.getInstance(MainApplication.getInstance()).getConfig().getMinCommentVisibleScore();
    }

    public void destroy() {
        listener = null;
        headerListener = null;
        commentClickListener = null;
    }

    /**
     * Replaces the hot and server lists wholesale; clearing also drops any load-more rows, which
     * rebuildSections re-adds from hasPrevious and hasNext.
     */
    public void updateComments(List<Comment> hotComments, List<Comment> allComments, boolean hasPrevious, boolean hasNext, Sort sort) {
        this.hasPrevious = hasPrevious;
        this.hasNext = hasNext;
        this.hotComments.clear();
        this.hotComments.addAll(hotComments);
        this.allComments.clear();
        this.allComments.addAll(allComments);
        // A comment posted here is added to the cache as well: it is shown once, as the local one.
        this.allComments.removeAll(comments);
        // getItem reads sort to decide whether local comments go before or after the server rows.
        this.sort = sort;
        rebuildSections();
    }

    /**
     * Replaces the server list and then drops local comments that are already SUCCESS. When
     * isLocalAuthor is set, every successful local comment is dropped. Otherwise only those whose
     * id StringUtils.equals matches against an id in the response are dropped. Iterator.remove is used because
     * removing from comments inside a for-each would throw ConcurrentModificationException.
     */
    public void refreshComments(List<Comment> response, boolean isLocalAuthor) {
        // Clearing drops old load-more rows as well; rebuildSections re-inserts them from the
        // current flags.
        allComments.clear();
        allComments.addAll(response);
        for (Iterator<Comment> itor = comments.iterator(); itor.hasNext(); ) {
            Comment localComment = itor.next();
            // Pending or failed local comments are always kept, so a send still in progress stays
            // visible.
            if (localComment.getStatus() == Comment.CommentStatus.SUCCESS) {
                if (isLocalAuthor) {
                    itor.remove();
                    secretAuthorComments.remove(localComment);
                } else {
                    for (Comment serverComment : response) {
                        if (org.apache.commons.lang.StringUtils.equals(serverComment.getId(), localComment.getId())) {
                            itor.remove();
                            secretAuthorComments.remove(localComment);
                            break;
                        }
                    }
                }
            }
        }
        // Re-sorting here also rebuilds secretAuthorComments from what is left in comments.
        if (this.mode == CommentMode.AUTHOR_COMMENTS) {
            sortComments(this.authorSort);
        } else {
            sortComments(this.sort);
        }
        rebuildSections();
    }

    /**
     * Resets the UP row to INIT before changing the flag; nothing is redrawn until the next notify
     * or rebuild.
     */
    public void setHasPrevious(boolean hasPrevious) {
        LoadMoreItem upItem = findLoadMoreItem(LoadPageCommentDirection.UP);
        if (upItem != null) {
            upItem.setState(LoadState.INIT);
        }
        this.hasPrevious = hasPrevious;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public void setSort(Sort sort) {
        this.sort = sort;
    }

    public void setAuthorHasPrevious(boolean authorHasPrevious) {
        this.authorHasPrevious = authorHasPrevious;
    }

    public void setAuthorHasNext(boolean authorHasNext) {
        this.authorHasNext = authorHasNext;
    }

    public void setAuthorSort(Sort authorSort) {
        this.authorSort = authorSort;
    }

    /**
     * findLoadMoreItem must find a row for direction in the current mode's list, because the
     * result is used without a null check.
     */
    public void showLoading(LoadPageCommentDirection direction) {
        findLoadMoreItem(direction).setState(LoadState.LOADING);
        notifyDataSetChanged();
    }

    public void setUser(ScopedUser user) {
        this.user = user;
        notifyDataSetChanged();
    }

    /**
     * Both rows are looked up in the current mode's list; a direction with no row is skipped.
     */
    public void resetLoadState() {
        LoadMoreItem upItem = findLoadMoreItem(LoadPageCommentDirection.UP);
        if (upItem != null) {
            upItem.setState(LoadState.INIT);
        }
        LoadMoreItem downItem = findLoadMoreItem(LoadPageCommentDirection.DOWN);
        if (downItem != null) {
            downItem.setState(LoadState.INIT);
        }
        notifyDataSetChanged();
    }

    public void setLoadState(LoadPageCommentDirection direction, LoadState loadState) {
        LoadMoreItem item = findLoadMoreItem(direction);
        if (item != null) {
            item.setState(loadState);
        }
        notifyDataSetChanged();
    }

    /**
     * The StatusItem is added only when datas is empty, carrying loadState so bindStatus can show
     * a spinner, a reload control or the empty text; clearing drops old load-more rows too.
     */
    public void updateAuthorComments(List<Comment> datas, LoadState loadState, boolean isLocalAuthor) {
        authorModeItems.clear();
        authorModeItems.addAll(datas);
        if (AppUtils.isCollectionEmpty(datas)) {
            authorModeItems.add(new StatusItem(loadState));
        }
        for (Iterator<Comment> itor = comments.iterator(); itor.hasNext(); ) {
            Comment localComment = itor.next();
            if (localComment.getStatus() == Comment.CommentStatus.SUCCESS) {
                if (isLocalAuthor) {
                    itor.remove();
                    secretAuthorComments.remove(localComment);
                } else {
                    for (Comment serverComment : datas) {
                        if (org.apache.commons.lang.StringUtils.equals(serverComment.getId(), localComment.getId())) {
                            itor.remove();
                            secretAuthorComments.remove(localComment);
                            break;
                        }
                    }
                }
            }
        }
        if (this.mode == CommentMode.AUTHOR_COMMENTS) {
            sortComments(this.authorSort);
        } else {
            sortComments(this.sort);
        }
        rebuildSections();
    }

    /**
     * Section 0 is the hot list whenever hotComments is non-empty; otherwise the ALL section joins
     * two lists by sort. Example, ASC with allComments of 3 and comments of 2: positions 0 to 2
     * read allComments, 3 reads comments[0], 4 reads comments[1]; for DESC, positions 0 and 1 read
     * comments and 2 reads allComments[0].
     */
    @Override
    public Object getItem(int section, int position) {
        if (!hotComments.isEmpty() && section == 0) {
            return hotComments.get(position);
        }
        if (this.mode == CommentMode.AUTHOR_COMMENTS) {
            if (authorSort == Sort.ASC) {
                return position < authorModeItems.size() ? authorModeItems.get(position) : secretAuthorComments.get(position - authorModeItems.size());
            } else {
                return position < secretAuthorComments.size() ? secretAuthorComments.get(position) : authorModeItems.get(position - secretAuthorComments.size());
            }
        } else {
            if (sort == Sort.ASC) {
                return position < allComments.size() ? allComments.get(position) : comments.get(position - allComments.size());
            } else {
                return position < comments.size() ? comments.get(position) : allComments.get(position - comments.size());
            }
        }
    }

    @Override
    public long getItemId(int section, int position) {
        // Every row reports id 0, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    public int getSectionCount() {
        return sections.count();
    }

    /**
     * Must agree with getItem's split: the server or author rows plus the local rows for the same
     * mode.
     */
    @Override
    public int getCountForSection(int section) {
        if (!hotComments.isEmpty() && section == 0) {
            return hotComments.size();
        }
        return this.mode == CommentMode.AUTHOR_COMMENTS ? authorModeItems.size() + secretAuthorComments.size() : allComments.size() + comments.size();
    }

    /**
     * Must stay within getItemViewTypeCount; any other kind of row throws instead of being drawn.
     */
    @Override
    public int getItemViewType(int section, int position) {
        Object item = getItem(section, position);
        if (item instanceof Comment) {
            return 0;
        }
        if (item instanceof LoadMoreItem) {
            return 1;
        }
        if (item instanceof StatusItem) {
            return 2;
        }
        throw new UnsupportedOperationException("Unsupported comment item : " + item.getClass().getName());
    }

    @Override
    public int getItemViewTypeCount() {
        return 3;
    }

    /**
     * A recycled convertView always has this row's type, so the holder found under holder_tag
     * matches; comment rows keep a null holder because SecretCommentView binds itself.
     */
    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(section, position);

        View result = convertView;
        Object holder = null;

        if (result == null) {
            switch (type) {
                case 0:
                    result = new SecretCommentView(context);
                    ((SecretCommentView) result).setSecretCommentViewClickListener(commentClickListener);
                    break;
                case 1:
                    result = inflater.inflate(R.layout.comment_list_load_more_item, parent, false);
                    holder = new LoadMoreHolder(result);
                    ((LoadMoreHolder) holder).loadMoreView.setOnClickListener(this);
                    break;
                case 2:
                    result = inflater.inflate(R.layout.comment_empty_item, parent, false);
                    // Makes the status row nearly fill the screen: the full display height less
                    // 120 dp turned into pixels by AppUtils.dpToPx.
                    result.getLayoutParams().height = metrics.heightPixels - AppUtils.dpToPx(metrics, 120.0F);
                    holder = new EmptyHolder(result);
                    ((EmptyHolder) holder).reloadText.setOnClickListener(this);
                    break;
            }
            result.setTag(R.id.holder_tag, holder);
        } else {
            holder = result.getTag(R.id.holder_tag);
        }

        Object item = getItem(section, position);
        switch (type) {
            case 0:
                Comment comment = (Comment) getItem(section, position);
                // The last row of the section may be a local comment or a server comment,
                // depending on the sort.
                boolean lastComment = (position == getCountForSection(section) - 1);
                // Score is likes minus dislikes; with minVisibleScore at -5, 2 likes and 8
                // dislikes give -6, which folds the comment unless its id was revealed.
                boolean fold = (comment.getLikedCount() - comment.getDislikedCount()) <= minVisibleScore && !revealedIds.contains(comment.getId());
                ((SecretCommentView) result).bindComment(comment, user, lastComment, fold, false, circle);
                break;
            case 1:
                bindLoadMore((LoadMoreItem) item, (LoadMoreHolder) holder);
                break;
            case 2:
                bindStatus((StatusItem) item, (EmptyHolder) holder);
                break;
        }
        return result;
    }

    /**
     * Routes by view id; header views and load-more or reload rows all register this adapter as
     * their click listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sort_container) {
            headerListener.onSortClick(view);
        } else if (view.getId() == R.id.header) {
            headerListener.onHeaderClick(view);
        } else if (view.getId() == R.id.author) {
            headerListener.onAuthorClick(view);
        } else if (view.getId() == R.id.reload) {
            listener.onReload();
        } else if (view.getId() == R.id.load_more) {
            // bindLoadMore stores the row's direction in this tag; a view with no tag is ignored.
            LoadPageCommentDirection direction = (LoadPageCommentDirection) view.getTag();
            if (direction != null) {
                listener.onLoadMore(direction);
            }
        }
    }

    /**
     * Redraws a load-more row from its direction and state; called on every bind, so a recycled
     * row never keeps the state of another row.
     */
    private void bindLoadMore(LoadMoreItem item, LoadMoreHolder holder) {
        boolean up = (item.direction == LoadPageCommentDirection.UP);
        Drawable drawable = context.getResources().getDrawable(up ? R.drawable.ic_comment_load_more_up : R.drawable.ic_comment_load_more_down);
        // setCompoundDrawables draws at the drawable's own bounds, so they must be set first or
        // the arrow would have empty bounds.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        holder.title.setCompoundDrawables(null, null, drawable, null);
        holder.title.setText(item.getText());
        //top line
        AppUtils.setVisibilityIfChanged(holder.topLine, up ? View.INVISIBLE : View.VISIBLE);
        //bottom line
        AppUtils.setVisibilityIfChanged(holder.bottomLine, (up || (hasNext && comments.size() > 0)) ? View.VISIBLE : View.INVISIBLE);
        //status view
        if (item.getState() == LoadState.LOADING) {
            AppUtils.setVisibilityIfChanged(holder.loadingView, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(holder.reloadView, View.GONE);
            AppUtils.setVisibilityIfChanged(holder.title, View.GONE);
        } else if (item.getState() == LoadState.RELOAD) {
            AppUtils.setVisibilityIfChanged(holder.loadingView, View.GONE);
            AppUtils.setVisibilityIfChanged(holder.reloadView, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(holder.title, View.GONE);
        } else {
            AppUtils.setVisibilityIfChanged(holder.loadingView, View.GONE);
            AppUtils.setVisibilityIfChanged(holder.reloadView, View.GONE);
            AppUtils.setVisibilityIfChanged(holder.title, View.VISIBLE);
        }
        // Lets onClick tell which page to request from the clicked view alone.
        holder.loadMoreView.setTag(item.direction);
    }

    /**
     * INIT and LOADING both show the spinner, ERROR shows the reload control, and any other state,
     * including SUCCESS and RELOAD, shows the empty text.
     */
    private void bindStatus(StatusItem item, EmptyHolder holder) {
        if (item.getState() == LoadState.INIT) {
            AppUtils.setVisibilityIfChanged(holder.emptyText, View.GONE);
            AppUtils.setVisibilityIfChanged(holder.reloadContainer, View.GONE);
            AppUtils.setVisibilityIfChanged(holder.loadingBar, View.VISIBLE);
        } else if (item.getState() == LoadState.LOADING) {
            AppUtils.setVisibilityIfChanged(holder.emptyText, View.GONE);
            AppUtils.setVisibilityIfChanged(holder.reloadContainer, View.GONE);
            AppUtils.setVisibilityIfChanged(holder.loadingBar, View.VISIBLE);
        } else if (item.getState() == LoadState.ERROR) {
            AppUtils.setVisibilityIfChanged(holder.emptyText, View.GONE);
            AppUtils.setVisibilityIfChanged(holder.reloadContainer, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(holder.loadingBar, View.GONE);
        } else {
            AppUtils.setVisibilityIfChanged(holder.emptyText, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(holder.reloadContainer, View.GONE);
            AppUtils.setVisibilityIfChanged(holder.loadingBar, View.GONE);
        }
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 2;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        // HOT headers use plain type 0; ALL headers use type 1 with the sort and author controls.
        return sections.getHeader(section) == Section.ALL ? 1 : 0;
    }

    /**
     * Header holders are stored as the plain view tag, unlike row holders, which use holder_tag;
     * click listeners are attached only when a view is first inflated.
     */
    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        Section sectionHeader = sections.getHeader(section);
        int type = getSectionHeaderViewType(section);

        HeaderHolder headerHolder = null;
        View result = convertView;
        if (convertView == null) {
            switch (type) {
                case 0:
                    result = inflater.inflate(R.layout.comment_list_section_header_hot_comments, parent, false);
                    headerHolder = new HeaderHolder(result);
                    result.setTag(headerHolder);

                    break;
                case 1:
                    result = inflater.inflate(R.layout.comment_list_section_header_all_comments, parent, false);
                    headerHolder = new SortHeaderHolder(result);
                    headerHolder.headerText.setOnClickListener(this);
                    ((SortHeaderHolder) headerHolder).authorView.setOnClickListener(this);
                    ((SortHeaderHolder) headerHolder).sortContainer.setOnClickListener(this);
                    result.setTag(headerHolder);
                    break;
            }
        } else {
            headerHolder = (HeaderHolder) result.getTag();
        }

        headerHolder.headerText.setText(sectionHeader.getLabel());

        switch (type) {
            case 0:
                break;
            case 1:
                bindSectionHeader((SortHeaderHolder) headerHolder);
                break;
        }

        return result;
    }

    /**
     * Positions the arrow under the active tab. With a slot width of 200 and an arrow width of 20,
     * ALL mode puts it at 90 and author mode at 290; integer division drops any odd pixel.
     */
    private void bindSectionHeader(SortHeaderHolder holder) {
        boolean allMode = mode == CommentMode.ALL_COMMENTS;
        if (allMode) {
            holder.arrowView.setX(sectionTitleWidth / 2 - sectionArrowWidth / 2);
            holder.headerText.setSelected(true);
            holder.authorView.setSelected(false);
        } else {
            holder.arrowView.setX(sectionTitleWidth + sectionTitleWidth / 2 - sectionArrowWidth / 2);
            holder.headerText.setSelected(false);
            holder.authorView.setSelected(true);
        }
        // The icon shows the opposite direction drawable while the text names the current order;
        // in author mode both are hidden while no author comments are loaded.
        if (mode == CommentMode.AUTHOR_COMMENTS) {
            if (authorSort == Sort.ASC) {
                holder.sortIcon.setImageResource(R.drawable.ic_comment_sort_desc);
                holder.sortDescView.setText(context.getString(R.string.comment_sort_asc));
            } else {
                holder.sortIcon.setImageResource(R.drawable.ic_comment_sort_asc);
                holder.sortDescView.setText(context.getString(R.string.comment_sort_desc));
            }
            AppUtils.setVisibilityIfChanged(holder.sortIcon, AppUtils.isCollectionEmpty(getAuthorModeComments()) ? View.GONE : View.VISIBLE);
            AppUtils.setVisibilityIfChanged(holder.sortDescView, AppUtils.isCollectionEmpty(getAuthorModeComments()) ? View.GONE : View.VISIBLE);
        } else {
            if (sort == Sort.ASC) {
                holder.sortIcon.setImageResource(R.drawable.ic_comment_sort_desc);
                holder.sortDescView.setText(context.getString(R.string.comment_sort_asc));
            } else {
                holder.sortIcon.setImageResource(R.drawable.ic_comment_sort_asc);
                holder.sortDescView.setText(context.getString(R.string.comment_sort_desc));
            }
            AppUtils.setVisibilityIfChanged(holder.sortIcon, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(holder.sortDescView, View.VISIBLE);
        }
    }

    /**
     * Redraws only when the id was newly added, so repeated reveals cost nothing.
     */
    public void addRevealedId(String id) {
        if (revealedIds.add(id)) {
            notifyDataSetChanged();
        }
    }

    /**
     * getItem and getCountForSection read mode directly, so rows switch at once; the section map
     * and load-more rows change only on the next rebuildSections.
     */
    public void setMode(CommentMode mode) {
        this.mode = mode;
        if (mode == CommentMode.AUTHOR_COMMENTS) {
            sortComments(this.authorSort);
        } else {
            sortComments(this.sort);
        }
        notifyDataSetChanged();
    }

    /**
     * An empty or null response is ignored and the current local comments are kept.
     */
    public void setComments(List<Comment> response) {
        if (!AppUtils.isCollectionEmpty(response)) {
            comments.clear();
            comments.addAll(response);
            secretAuthorComments.clear();
            for (Comment comment : response) {
                if (comment.isSecretAuthor()) {
                    secretAuthorComments.add(comment);
                }
            }
            if (this.mode == CommentMode.AUTHOR_COMMENTS) {
                sortComments(this.authorSort);
            } else {
                sortComments(this.sort);
            }
            rebuildSections();
        }
    }

    /**
     * Checks hot, all and author lists, stopping at the first id match in each; local comments are
     * searched only when none of those matched. Redraws only if some parent got the reply.
     */
    public void addReply(String commentId, Comment reply) {
        boolean hasFind = false;
        for (Comment comment : getHotComments()) {
            if (TextUtils.equals(comment.getId(), commentId)) {
                comment.getReplies().add(reply);
                comment.setReplyCount(comment.getReplyCount() + 1);
                hasFind = true;
                break;
            }
        }
        for (Comment comment : getAllComments()) {
            if (TextUtils.equals(comment.getId(), commentId)) {
                comment.getReplies().add(reply);
                comment.setReplyCount(comment.getReplyCount() + 1);
                hasFind = true;
                break;
            }
        }
        for (Comment comment : getAuthorModeComments()) {
            if (TextUtils.equals(comment.getId(), commentId)) {
                comment.getReplies().add(reply);
                comment.setReplyCount(comment.getReplyCount() + 1);
                hasFind = true;
                break;
            }
        }
        if (!hasFind) {
            for (Comment comment : comments) {
                if (TextUtils.equals(comment.getId(), commentId)) {
                    comment.getReplies().add(reply);
                    comment.setReplyCount(comment.getReplyCount() + 1);
                    hasFind = true;
                    break;
                }
            }
        }
        if (hasFind) {
            notifyDataSetChanged();
        }
    }

    /**
     * Unlike updateComment, this also copies the replied-to user and comment id, does not check
     * that tar is a local comment, and rebuilds without re-sorting.
     */
    public void copyCommentFields(Comment src, Comment tar) {
        tar.setId(src.getId());
        tar.setStatus(Comment.CommentStatus.SUCCESS);
        tar.setCommentTime(src.getCommentTime());
        tar.setFloor(src.getFloor());
        tar.setLikedByCurUser(src.isLikedByCurUser());
        tar.setLikedCount(src.getLikedCount());
        tar.setScopedUser(src.getScopedUser());
        tar.setSource(src.getSource());
        tar.setIsFromCircle(src.isFromCircle());
        tar.setCanDelete(src.isCanDelete());
        tar.setAllowConversation(src.isAllowConversation());
        tar.setHot(src.isHot());
        tar.setBlocked(src.isBlocked());
        tar.setRepliedScopedUser(src.getRepliedScopedUser());
        tar.setRepliedCommentId(src.getRepliedCommentId());
        rebuildSections();
    }

    /**
     * The status is set on the reply object itself once any parent with commentId holds it;
     * contains relies on Comment's equals.
     */
    public void setReplyStatus(String commentId, Comment reply, Comment.CommentStatus status) {
        boolean hasFind = false;
        for (Comment comment : getHotComments()) {
            if (TextUtils.equals(comment.getId(), commentId)) {
                if (comment.getReplies().contains(reply)) {
                    reply.setStatus(status);
                    hasFind = true;
                    break;
                }
            }
        }
        for (Comment comment : getAllComments()) {
            if (TextUtils.equals(comment.getId(), commentId)) {
                if (comment.getReplies().contains(reply)) {
                    reply.setStatus(status);
                    hasFind = true;
                    break;
                }
            }
        }
        for (Comment comment : getAuthorModeComments()) {
            if (TextUtils.equals(comment.getId(), commentId)) {
                if (comment.getReplies().contains(reply)) {
                    reply.setStatus(status);
                    hasFind = true;
                    break;
                }
            }
        }
        if (!hasFind) {
            for (Comment comment : comments) {
                if (TextUtils.equals(comment.getId(), commentId)) {
                    if (comment.getReplies().contains(reply)) {
                        reply.setStatus(status);
                        hasFind = true;
                        break;
                    }
                }
            }
        }
        if (hasFind) {
            notifyDataSetChanged();
        }
    }

    /**
     * Re-sorting puts a new pending comment after the floor-sorted ones for ASC and before them
     * otherwise.
     */
    public void addComment(Comment comment) {
        comments.add(comment);
        if (comment.isSecretAuthor()) {
            secretAuthorComments.add(comment);
        }
        if (this.mode == CommentMode.AUTHOR_COMMENTS) {
            sortComments(this.authorSort);
        } else {
            sortComments(this.sort);
        }
        rebuildSections();
    }

    /**
     * Redraws only; the section map is left as it was.
     */
    private void removeFromComments(Comment comment) {
        comments.remove(comment);
        secretAuthorComments.remove(comment);
        notifyDataSetChanged();
    }

    /**
     * Only acts when tar is a local comment; the re-sort matters because SUCCESS moves tar from
     * the time-sorted pending group into the floor-sorted group.
     */
    public void updateComment(Comment src, Comment tar) {
        if (comments.contains(tar)) {
            tar.setId(src.getId());
            tar.setStatus(Comment.CommentStatus.SUCCESS);
            tar.setCommentTime(src.getCommentTime());
            tar.setFloor(src.getFloor());
            tar.setLikedByCurUser(src.isLikedByCurUser());
            tar.setLikedCount(src.getLikedCount());
            tar.setScopedUser(src.getScopedUser());
            tar.setSource(src.getSource());
            tar.setIsFromCircle(src.isFromCircle());
            tar.setCanDelete(src.isCanDelete());
            tar.setAllowConversation(src.isAllowConversation());
            tar.setHot(src.isHot());
            tar.setBlocked(src.isBlocked());
            if (this.mode == CommentMode.AUTHOR_COMMENTS) {
                sortComments(this.authorSort);
            } else {
                sortComments(this.sort);
            }
            rebuildSections();
        }
    }

    public void setCommentStatus(Comment comment, Comment.CommentStatus status) {
        if (comments.contains(comment)) {
            comment.setStatus(status);
            notifyDataSetChanged();
        }
    }

    /**
     * Server lists are matched by id, first match only, and each of their Comment entries must
     * have a non-null id. Local comments match by id, or by identity when either id is null, as
     * for a comment not yet accepted by the server.
     */
    public void deleteComment(Comment comment) {
        removeFromList(allComments, comment);
        removeFromList(hotComments, comment);
        removeFromList(authorModeItems, comment);
        for (Comment item : comments) {
            if (item.getId() != null && comment.getId() != null) {
                if (item.getId().equals(comment.getId())) {
                    removeFromComments(comment);
                    break;
                }
            } else {
                if (item == comment) {
                    removeFromComments(comment);
                    break;
                }
            }
        }
        // Without sections there is nothing to rebuild, so only a redraw is needed.
        if (!sections.isEmpty()) {
            rebuildSections();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the reply from every parent that holds it, with no early stop, decrementing each
     * parent's reply count once.
     */
    public void removeReply(Comment reply) {
        for (Comment comment : getHotComments()) {
            if (comment.getReplies().contains(reply)) {
                comment.getReplies().remove(reply);
                comment.setReplyCount(comment.getReplyCount() - 1);
            }
        }
        for (Comment comment : comments) {
            if (comment.getReplies().contains(reply)) {
                comment.getReplies().remove(reply);
                comment.setReplyCount(comment.getReplyCount() - 1);
            }
        }
        for (Comment comment : getAllComments()) {
            if (comment.getReplies().contains(reply)) {
                comment.getReplies().remove(reply);
                comment.setReplyCount(comment.getReplyCount() - 1);
            }
        }
        for (Comment comment : getAuthorModeComments()) {
            if (comment.getReplies().contains(reply)) {
                comment.getReplies().remove(reply);
                comment.setReplyCount(comment.getReplyCount() - 1);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * When canLeftVisible is true the id is forgotten, so the fold rule applies again with the new
     * score. Vote fields are copied to the first id match in the server, hot and author lists;
     * local comments are not touched.
     */
    public void updateVoteState(boolean canLeftVisible, Comment comment) {
        if (canLeftVisible) {
            revealedIds.remove(comment.getId());
        }
        updateVote(allComments, comment);
        updateVote(hotComments, comment);
        updateVote(authorModeItems, comment);
        notifyDataSetChanged();
    }

    /**
     * Only the server and hot lists are updated; author-mode and local entries keep their old
     * blocked flag.
     */
    public void updateBlockedState(Comment comment) {
        updateBlockedState(allComments, comment);
        updateBlockedState(hotComments, comment);
        notifyDataSetChanged();
    }

    /**
     * Returns a new list without load-more or status rows; the Comment objects are shared, which
     * addReply and removeReply rely on to change them in place.
     */
    public List<Comment> getHotComments() {
        List<Comment> comments = new ArrayList<Comment>();
        for (Object item : hotComments) {
            if (item instanceof Comment) {
                comments.add((Comment) item);
            }
        }
        return comments;
    }

    public List<Comment> getAllComments() {
        List<Comment> comments = new ArrayList<Comment>();
        for (Object item : allComments) {
            if (item instanceof Comment) {
                comments.add((Comment) item);
            }
        }
        return comments;
    }

    public List<Comment> getAuthorModeComments() {
        List<Comment> comments = new ArrayList<Comment>();
        for (Object item : authorModeItems) {
            if (item instanceof Comment) {
                comments.add((Comment) item);
            }
        }
        return comments;
    }

    public CommentMode getMode() {
        return this.mode;
    }

    /**
     * Counts only Comment entries, while getHotCount returns the raw size of hotComments.
     */
    public int getAllCommentCount() {
        return getAllComments().size();
    }

    public int getHotCount() {
        return hotComments.size();
    }

    /**
     * allComments may hold only load-more rows, so a list with just a DOWN row already counts as
     * not empty.
     */
    public boolean isNoComments() {
        return allComments.isEmpty() && comments.isEmpty();
    }

    /**
     * Author mode with only a status row gives false. Otherwise a null or ASC sort gives
     * comments.isEmpty(), and DESC always gives true; this branch reads sort even in author mode.
     */
    public boolean isEmptyContent() {
        boolean empty = true;
        if (this.mode == CommentMode.AUTHOR_COMMENTS && authorModeItems.size() == 1 && authorModeItems.get(0) instanceof StatusItem) {
            //description: 只有底部的StatusItem
            empty = false;
        } else if (sort != Sort.DESC) {
            empty = comments.isEmpty();
        }
        return empty;
    }

    /**
     * HOT is added only when both server and hot lists have data; with no server rows, ALL maps to
     * the local list. UP rows go at index 0 and DOWN rows at the end, each at most once. For
     * example, right after construction hasNext is true, so a DOWN row lands in the empty
     * allComments, and the next rebuild then builds ALL from allComments.
     */
    public void rebuildSections() {
        SectionMap<Section, Object> newSections = new SectionMap<Section, Object>();
        if (!allComments.isEmpty()) {
            if (!hotComments.isEmpty()) {
                newSections.add(Section.HOT, hotComments);
            }
            if (this.mode == CommentMode.AUTHOR_COMMENTS) {
                if (authorHasPrevious && !authorModeItems.isEmpty() && findLoadMoreItem(LoadPageCommentDirection.UP) == null) {
                    authorModeItems.add(0, new LoadMoreItem(LoadPageCommentDirection.UP));
                }
                newSections.add(Section.ALL, authorModeItems);
            } else {
                if (hasPrevious && !allComments.isEmpty() && findLoadMoreItem(LoadPageCommentDirection.UP) == null) {
                    allComments.add(0, new LoadMoreItem(LoadPageCommentDirection.UP));
                }
                newSections.add(Section.ALL, allComments);
            }
        } else {
            if (!comments.isEmpty()) {
                newSections.add(Section.ALL, comments);
            }
        }
        if (this.mode == CommentMode.AUTHOR_COMMENTS) {
            if (authorHasNext && !authorModeItems.isEmpty() && findLoadMoreItem(LoadPageCommentDirection.DOWN) == null) {
                authorModeItems.add(new LoadMoreItem(LoadPageCommentDirection.DOWN));
            }
        } else {
            if (hasNext && findLoadMoreItem(LoadPageCommentDirection.DOWN) == null) {
                allComments.add(new LoadMoreItem(LoadPageCommentDirection.DOWN));
            }
        }
        sections.update(newSections);
        notifyDataSetChanged();
    }

    /**
     * Turns a flat list position into a floor number for paging. Example: all mode, hasPrevious
     * true, DESC, 2 local comments, index 4 gives 4 - 1 - 2 = 1, so the floor of the second server
     * comment; the UP row sits at allComments[0].
     */
    public int getFloorAt(int position, boolean next) {
        int section = getSectionForPosition(position);
        int index = getPositionInSectionForPosition(position);
        if (next) {
            index++;
        }
        // Hot rows and headers carry no paging position, so any section other than ALL gives floor
        // 1.
        if (sections.getHeader(section) == Section.ALL) {
            List<Object> items = sections.getData(section);
            List<Comment> serverComments = new ArrayList<Comment>();
            for (Object item : items) {
                if (item instanceof Comment) {
                    serverComments.add((Comment) item);
                }
            }
            if (!serverComments.isEmpty()) {
                // the leading load-more item takes the first row when there are previous pages
                int commentIndex;
                if (this.mode == CommentMode.AUTHOR_COMMENTS) {
                    commentIndex = authorHasPrevious ? index - 1 : index;
                    if (authorSort != Sort.ASC && !allComments.isEmpty()) {
                        commentIndex = Math.max(-1, commentIndex - secretAuthorComments.size());
                    }
                } else {
                    commentIndex = hasPrevious ? index - 1 : index;
                    if (sort != Sort.ASC && !allComments.isEmpty()) {
                        commentIndex = Math.max(-1, commentIndex - comments.size());
                    }
                }
                // A clamped -1 means the position falls on a local comment or the UP row, so the
                // first server floor is used; positions past the end use the last floor.
                if (index == -1 || commentIndex == -1) {
                    return serverComments.get(0).getFloor();
                } else if (commentIndex < serverComments.size()) {
                    return serverComments.get(commentIndex).getFloor();
                } else {
                    return serverComments.get(serverComments.size() - 1).getFloor();
                }
            } else {
                return 1;
            }
        }
        return 1;

    }

    /**
     * Removing inside the for-each works only because the loop stops at once with break.
     */
    private void removeFromList(List<Object> items, Comment comment) {
        for (Object item : items) {
            if (!(item instanceof Comment)) {
                continue;
            }
            Comment existing = (Comment) item;
            if (existing.getId().equals(comment.getId())) {
                items.remove(existing);
                break;
            }
        }
    }

    /**
     * Copies both like and dislike state, so the fold score in getItemView uses the new counts.
     */
    private void updateVote(List<Object> items, Comment comment) {
        for (Object item : items) {
            if (!(item instanceof Comment)) {
                continue;
            }
            Comment existing = (Comment) item;
            if (existing.getId().equals(comment.getId())) {
                existing.setLikedByCurUser(comment.isLikedByCurUser());
                existing.setLikedCount(comment.getLikedCount());
                existing.setDislikedByCurUser(comment.isDislikedByCurUser());
                existing.setDislikedCount(comment.getDislikedCount());
                break;
            }
        }
    }

    private void updateBlockedState(List<Object> items, Comment comment) {
        for (Object item : items) {
            if (!(item instanceof Comment)) {
                continue;
            }
            Comment existing = (Comment) item;
            if (existing.getId().equals(comment.getId())) {
                existing.setBlocked(comment.isBlocked());
                break;
            }
        }
    }

    /**
     * The null check never triggers after construction, since the constructor always creates
     * comments.
     */
    public int getCommentCount() {
        return comments != null ? comments.size() : 0;
    }

    public boolean canLoadNext() {
        return this.mode == CommentMode.AUTHOR_COMMENTS ? authorHasNext : hasNext;
    }

    /**
     * Searches only the current mode's list, so a row in the other mode's list is never found.
     */
    public LoadMoreItem findLoadMoreItem(LoadPageCommentDirection direction) {
        if (this.mode == CommentMode.AUTHOR_COMMENTS) {
            for (Object item : authorModeItems) {
                if (item instanceof LoadMoreItem && ((LoadMoreItem) item).direction == direction) {
                    return (LoadMoreItem) item;
                }
            }
        } else {
            for (Object item : allComments) {
                if (item instanceof LoadMoreItem && ((LoadMoreItem) item).direction == direction) {
                    return (LoadMoreItem) item;
                }
            }
        }
        return null;
    }

    /**
     * Splits local comments into SUCCESS (ordered by floor) and others (ordered by comment time).
     * ASC puts SUCCESS first and others last; any other sort reverses that. Example: pending P and
     * floors 3 and 5 in DESC give P, 5, 3. Inside the comparator, sort is this parameter, not the
     * field.
     */
    private void sortComments(Sort sort) {
        List<Comment> successList = new ArrayList<Comment>();
        List<Comment> waitingList = new ArrayList<Comment>();
        for (Comment item : comments) {
            if (item.getStatus() == Comment.CommentStatus.SUCCESS) {
                successList.add(item);
            } else {
                waitingList.add(item);
            }
        }
        //description:sort success comments.
        Collections.sort(successList, new FloorComparator(sort));
        //description:sort waiting comments.
        Collections.sort(waitingList, new Comparator() {
            @Override
            public int compare(Object src, Object tar) {
                return compareCommentTime((Comment) src, (Comment) tar);
            }

            public int compareCommentTime(Comment src, Comment tar) {
                int result = 0;
                // With a null sort every comparison returns 0, and since Collections.sort is
                // stable the pending comments keep their insertion order.
                if (sort == Sort.ASC) {
                    result = (int) (src.getCommentTime().getTime() - tar.getCommentTime().getTime());
                } else if (sort == Sort.DESC) {
                    result = (int) (tar.getCommentTime().getTime() - src.getCommentTime().getTime());
                }
                return result;
            }
        });

        comments.clear();
        if (sort == Sort.ASC) {
            comments.addAll(successList);
            comments.addAll(waitingList);
        } else {
            comments.addAll(waitingList);
            comments.addAll(successList);
        }
        // Rebuilt here so author mode always sees secret-author comments in the same order as
        // comments.
        secretAuthorComments.clear();
        for (int index = 0; index < comments.size(); index++) {
            if (comments.get(index).isSecretAuthor()) {
                secretAuthorComments.add(comments.get(index));
            }
        }
    }

    /**
     * Header kinds; the label given to each constant is the text drawn in its section header.
     */
    public static enum Section {
        HOT("精彩评论"),
        ALL("全部评论");

        private String label;

        private Section(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    private static class HeaderHolder {
        TextView headerText;

        private HeaderHolder(View view) {
            headerText = (TextView) view.findViewById(R.id.header);
        }
    }

    /**
     * The sort icon and text are looked up inside sort_container, so they must be its descendants
     * in the layout.
     */
    private static class SortHeaderHolder extends HeaderHolder {
        private TextView authorView;
        private ImageView arrowView;
        private View sortContainer;
        private ImageView sortIcon;
        private TextView sortDescView;

        public SortHeaderHolder(View view) {
            super(view);
            authorView = (TextView) view.findViewById(R.id.author);
            arrowView = (ImageView) view.findViewById(R.id.comments_header_arrow);
            sortContainer = view.findViewById(R.id.sort_container);
            sortIcon = (ImageView) sortContainer.findViewById(R.id.sort_icon);
            sortDescView = (TextView) sortContainer.findViewById(R.id.sort_desc);
        }
    }

    private static class LoadMoreHolder {
        private View loadMoreView;
        private TextView title;
        private View topLine;
        private View bottomLine;
        private ProgressBar loadingView;
        private ImageView reloadView;

        private LoadMoreHolder(View view) {
            loadMoreView = view.findViewById(R.id.load_more);
            title = (TextView) view.findViewById(R.id.title);
            topLine = view.findViewById(R.id.line_top);
            bottomLine = view.findViewById(R.id.line_bottom);
            loadingView = (ProgressBar) view.findViewById(R.id.loading_comments);
            reloadView = (ImageView) view.findViewById(R.id.reload_comments);
        }
    }

    private static class EmptyHolder {
        private TextView emptyText;
        private LinearLayout reloadContainer;
        private TextView reloadText;
        private ProgressBar loadingBar;

        public EmptyHolder(View view) {
            emptyText = (TextView) view.findViewById(R.id.empty);
            reloadContainer = (LinearLayout) view.findViewById(R.id.reload_container);
            reloadText = (TextView) reloadContainer.findViewById(R.id.reload);
            loadingBar = (ProgressBar) view.findViewById(R.id.loading);
        }
    }

    /**
     * prevText and nextText are static and reloaded from app resources by each new instance. A new
     * row's state is null, which bindLoadMore draws as its title.
     */
    public static class LoadMoreItem {
        private static String prevText;
        private static String nextText;
        private LoadState state;
        private LoadPageCommentDirection direction;

        public LoadMoreItem(LoadPageCommentDirection direction) {
            this.direction = direction;
            prevText = MainApplication.getInstance().getString(R.string.load_more_title_prev);
            nextText = MainApplication.getInstance().getString(R.string.load_more_title_next);
        }

        /**
         * Returns the empty string only if direction is neither UP nor DOWN.
         */
        public String getText() {
            String text = "";
            switch (direction) {
                case UP:
                    text = prevText;
                    break;
                case DOWN:
                    text = nextText;
                    break;
            }
            return text;
        }

        public LoadState getState() {
            return state;
        }

        public void setState(LoadState state) {
            this.state = state;
        }
    }

    /**
     * Its state is fixed at construction, so changing what the status row shows means replacing
     * the row, as updateAuthorComments does.
     */
    public static class StatusItem {
        private LoadState state;

        public StatusItem(LoadState state) {
            this.state = state;
        }

        public LoadState getState() {
            return state;
        }
    }

    /**
     * Shared by load-more and status rows: bindLoadMore treats INIT, SUCCESS and ERROR alike, and
     * bindStatus treats SUCCESS and RELOAD alike.
     */
    public static enum LoadState {
        INIT,
        LOADING,
        RELOAD,
        SUCCESS,
        ERROR;
    }

    /**
     * onReload is fired by the status row's reload text; onLoadMore gets the direction stored on
     * the clicked load-more row.
     */
    public interface CommentListListener {
        void onReload();

        void onLoadMore(LoadPageCommentDirection direction);
    }

    /**
     * Set through setMode; AUTHOR_COMMENTS makes the ALL section show authorModeItems with
     * secretAuthorComments and use authorSort.
     */
    public static enum CommentMode {
        ALL_COMMENTS,
        AUTHOR_COMMENTS
    }
}
