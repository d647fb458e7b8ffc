/*
 * Adds paging to StaggeredGridView. When paging is enabled, scrolling to the last item or tapping
 * the footer asks the OnLoadMoreListener for more data, and the footer shows a loading state until
 * finishLoading is called. The loading flag keeps requests from overlapping, so callers must call
 * finishLoading after each onLoadMore for paging to continue. The footer is attached along with
 * the first adapter and stays collapsed until setLoadMoreEnabled(true).
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.etsy.android.grid.StaggeredGridView;

/**
 * 分页加载的StaggeredGridView实现，支持在底部追加Footer。分页控制请使用{@link #setOnLoadMoreListener(OnLoadMoreListener)} 和 {@link #finishLoading()}。
 * 添加是否追加分页类的功能使用{@link #setLoadMoreEnabled(boolean)}。<br>
 * 默认不支持分页，如果调用了<code>setLoadMoreEnabled(true)</code>，则会显示Footer。
 *
 */
public class PagedStaggeredGridView extends StaggeredGridView {

    private boolean loadMoreEnabled;
    private OnLoadMoreListener loadMoreListener;
    private PagedStaggeredGridViewFooter footer;
    /**
     * True from a loadMore request until finishLoading; blocks further requests in between.
     */
    private boolean loading;
    /**
     * Makes the footer get added only once across repeated setAdapter calls.
     */
    private boolean footerAdded;

    public PagedStaggeredGridView(Context context) {
        this(context, null, 0);
    }

    public PagedStaggeredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedStaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        footer = new PagedStaggeredGridViewFooter(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (loadMoreEnabled) {
                    // onScroll keeps firing while the last position stays visible; the loading
                    // check in loadMore limits this to one request at a time.
                    if (getLastVisiblePosition() == totalItemCount - 1) {
                        loadMore();
                    }
                }
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added before super.setAdapter so it is in place when the adapter is set,
        // and it starts collapsed because paging is off by default.
        if (!footerAdded) {
            footerAdded = true;
            //首次添加Adapter时再添加Footer
            addFooterView(footer);
            footer.hide();
        }

        super.setAdapter(adapter);
    }

    private void loadMore() {
        // With no listener, or with a request already in flight, nothing happens and the footer
        // state stays as it is.
        if (loadMoreListener == null || loading) {
            return;
        }
        loading = true;
        footer.setState(PagedStaggeredGridViewFooter.STATE_LOADING);
        loadMoreListener.onLoadMore();
    }

    /**
     * 设置是否支持分页
     *
     * @param enabled 启用状态
     */
    public void setLoadMoreEnabled(boolean enabled) {
        // Passing the current value does nothing, so enabling twice doesn't reset a footer that is
        // in the middle of loading.
        if (loadMoreEnabled != enabled) {
            loadMoreEnabled = enabled;
            if (!loadMoreEnabled) {
                footer.hide();
                footer.setOnClickListener(null);
            } else {
                footer.show();
                footer.setState(PagedStaggeredGridViewFooter.STATE_NORMAL);
                footer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //手动加载更多
                        loadMore();
                    }
                });
            }
        }
    }

    /**
     * {@link OnLoadMoreListener#onLoadMore()} 触发的加载完成后，调用此方法结束加载状态
     */
    public void finishLoading() {
        // Does nothing when no request is in flight.
        if (loading) {
            loading = false;

            footer.setState(PagedStaggeredGridViewFooter.STATE_NORMAL);
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.loadMoreListener = onLoadMoreListener;
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }
}
