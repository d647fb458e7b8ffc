/*
 * Extends the pinned-header list so that taps on the section header currently pinned reach a
 * listener instead of the list. dispatchTouchEvent hit-tests the header, author and sort areas
 * inside that pinned view. hasPinnedHeader applies the same child-count test, so callers can tell
 * whether a real header is pinned.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class CommentsPinnedHeaderListView extends PinnedHeaderListView {

    /**
     * Null until setOnCommentSectionHeaderClickListener is called; while it is null, every touch
     * goes straight to super.
     */
    private CommentSectionHeaderClickListener headerClickListener;

    public CommentsPinnedHeaderListView(Context context) {
        super(context);
    }

    public CommentsPinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CommentsPinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only ACTION_DOWN is intercepted, and only while `mCurrentHeader` is a visible ViewGroup with more than
     * one child. Header, author and sort are tested in that order, and the first hit consumes the
     * event. Taps on none of them fall through to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (headerClickListener != null && mCurrentHeader != null
                && mCurrentHeader.getVisibility() == View.VISIBLE && ev.getAction() == MotionEvent.ACTION_DOWN
                && isTouchInside(mCurrentHeader, ev) && mCurrentHeader instanceof ViewGroup && ((ViewGroup)mCurrentHeader).getChildCount() > 1) {
            // Any of these ids may be absent from the header layout. isTouchInside returns false
            // for a null view, so that area is skipped.
            View header = mCurrentHeader.findViewById(R.id.header);
            View authorView = mCurrentHeader.findViewById(R.id.author);
            View sortView = mCurrentHeader.findViewById(R.id.sort_container);
            if (isTouchInside(header, ev)) {
                headerClickListener.onHeaderClick(header);
                return true;
            } else if (isTouchInside(authorView, ev)) {
                headerClickListener.onAuthorClick(authorView);
                return true;
            } else if (isTouchInside(sortView, ev)) {
                headerClickListener.onSortClick(sortView);
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hit test against the view's left, top, right and bottom, which are in its parent's
     * coordinates, with all four edges inclusive. For example, bounds from 0 to 100 accept x = 100
     * but not x = 100.5.
     */
    private static boolean isTouchInside(View view, MotionEvent ev) {
        if (view == null) {
            return false;
        }

        int left = view.getLeft();
        int top = view.getTop();
        int right = view.getRight();
        int bottom = view.getBottom();
        return !(ev.getX() < left || ev.getX() > right || ev.getY() < top || ev.getY() > bottom);
    }

    public void setOnCommentSectionHeaderClickListener(CommentSectionHeaderClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    /**
     * Returns false when there is no header, when the header is not a ViewGroup, or when it has
     * only one child.
     */
    public boolean hasPinnedHeader() {
        return mCurrentHeader == null ? false : mCurrentHeader instanceof ViewGroup && ((ViewGroup)mCurrentHeader).getChildCount() > 1;
    }

    public interface CommentSectionHeaderClickListener {
        void onHeaderClick(View headerView);

        void onAuthorClick(View view);

        void onSortClick(View view);
    }
}
