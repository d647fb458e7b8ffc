/*
 * Adds load-more paging to a staggered grid. A footer is attached on the first setAdapter, and
 * while loading is enabled, scrolling to the last item or tapping the footer calls the
 * OnLoadMoreListener. A loading flag blocks repeat requests until the caller reports completion
 * through onLoadMoreComplete, which also resets the footer text. enableLoadMore shows or hides the
 * footer and attaches or removes its tap handler.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.etsy.android.grid.StaggeredGridView;

public class PagedStaggeredGridView extends StaggeredGridView {
    /**
     * Created with the grid's attributes in the constructor but added as a footer only on the
     * first setAdapter.
     */
    private PagedStaggeredGridViewFooter footerView;
    private boolean enableLoadMore;
    private boolean isLoadingMore;
    private boolean isFooterReady;

    public PagedStaggeredGridView(Context context) {
        this(context, null, 0);
    }

    public PagedStaggeredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedStaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        footerView = new PagedStaggeredGridViewFooter(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Runs on every scroll callback while the last position is visible; the loading
                // flag in startLoadMore keeps this to one request at a time.
                if (enableLoadMore && getLastVisiblePosition() == totalItemCount - 1) {
                    startLoadMore();
                }
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The flag adds the footer only once, even if the adapter is replaced; the footer starts
        // hidden until enableLoadMore(true).
        if (!isFooterReady) {
            isFooterReady = true;
            addFooterView(footerView);
            footerView.hide();
        }
        super.setAdapter(adapter);
    }

    private void startLoadMore() {
        // Without a listener no request starts and the flag stays false, so there is nothing to
        // complete.
        if (onLoadMoreListener != null && !isLoadingMore) {
            isLoadingMore = true;
            footerView.setState(PagedStaggeredGridViewFooter.STATE_LOADING);
            onLoadMoreListener.onLoadMore();
        }
    }

    public void enableLoadMore(boolean enable) {
        // A repeated call with the same value does nothing, so the footer state is not reset
        // during a load.
        if (enableLoadMore != enable) {
            enableLoadMore = enable;
            if (!enableLoadMore) {
                footerView.hide();
                footerView.setOnClickListener(null);
            } else {
                footerView.show();
                footerView.setState(PagedStaggeredGridViewFooter.STATE_NORMAL);
                footerView.setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                startLoadMore();
                            }
                        });
            }
        }
    }

    /**
     * Callers must call this after each onLoadMore finishes, or no further load can ever start.
     */
    public void onLoadMoreComplete() {
        if (isLoadingMore) {
            isLoadingMore = false;
            footerView.setState(PagedStaggeredGridViewFooter.STATE_NORMAL);
        }
    }

    private OnLoadMoreListener onLoadMoreListener;

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }

    protected void setSelectionInt(int position) {
        throw new AbstractMethodError();
    }
}
