package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.Date;

/**
 * ListView with pull-to-refresh in its header (XListViewHeader) and load-more in its footer,
 * which loads when a scroll of the user's stops at the last row.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface LoadMoreListener {
		void onLoadMore();
	}

	private static final float OFFSET_RATIO = 1.8f;
	private static final int SCROLL_DURATION = 400;

	private float lastY = -1;
	private Scroller scroller;
	private OnScrollListener scrollListener;
	private OnRefreshListener refreshListener;
	private LoadMoreListener loadMoreListener;

	private XListViewHeader header;
	private TextView headerTimeView;
	private boolean displayUpdateTime;
	private boolean pullRefreshEnabled = true;
	private boolean pullRefreshing;

	private View footerView;
	private TextView footerHintView;
	private ProgressBar footerProgressBar;
	private boolean pullLoadEnabled;
	private boolean pullLoading;
	private boolean footerAdded;
	private boolean userScrolling;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		super.setOnScrollListener(this);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XListView);
		displayUpdateTime = a.getBoolean(R.styleable.XListView_displayUpdateTime, false);
		boolean showFooterArrow = a.getBoolean(R.styleable.XListView_showFooterArrow, false);
		a.recycle();

		header = new XListViewHeader(context, attrs);
		headerTimeView = (TextView) header.findViewById(R.id.xlist_view_header_time);
		addHeaderView(header, null, false);

		footerView = LayoutInflater.from(context).inflate(
				showFooterArrow ? R.layout.xlist_view_footer_arrow : R.layout.xlist_view_footer, null);
		footerHintView = (TextView) footerView.findViewById(R.id.xlist_view_footer_hint_textview);
		footerProgressBar = (ProgressBar) footerView.findViewById(R.id.xlist_view_footer_progressbar);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added once, before the adapter, so it stays the last row.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footerView, null, false);
			AppUtils.setVisibilityIfChanged(footerView, pullLoadEnabled ? View.VISIBLE : View.GONE);
		}
		super.setAdapter(adapter);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadMoreListener(LoadMoreListener listener) {
		loadMoreListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		if (!enable) {
			pullLoading = false;
		}
		setFooterState(false);
		AppUtils.setVisibilityIfChanged(footerView, enable ? View.VISIBLE : View.GONE);
	}

	public boolean isPullRefreshing() {
		return pullRefreshing;
	}

	/**
	 * Shows the refreshing header without a pull; the refresh listener is not called.
	 */
	public void startRefresh() {
		pullRefreshing = true;
		header.setState(2);
		setSelection(0);
		header.setVisibleHeight(getHeaderContentHeight() + header.getHeaderOffset());
	}

	public void stopRefresh() {
		if (pullRefreshing) {
			pullRefreshing = false;
			header.setState(0);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			setFooterState(false);
		}
	}

	public void setRefreshTime(Date time) {
		if (headerTimeView != null && displayUpdateTime && time != null) {
			headerTimeView.setVisibility(View.VISIBLE);
			headerTimeView.setText(AppUtils.formatRelativeTime(time));
		}
	}

	public void setHeaderOffset(int offset) {
		header.setHeaderOffset(offset);
	}

	private int getHeaderContentHeight() {
		return header.getViewContent().getHeight();
	}

	private void setFooterState(boolean loading) {
		AppUtils.setVisibilityIfChanged(footerProgressBar, loading ? View.VISIBLE : View.GONE);
		if (footerHintView != null) {
			footerHintView.setText(loading ? R.string.xlist_view_footer_hint_loading : R.string.xlist_view_footer_hint_normal);
		}
	}

	private void startLoadMore() {
		pullLoading = true;
		setFooterState(true);
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	private void updateHeaderHeight(float delta) {
		header.setVisibleHeight((int) delta + header.getVisibleHeight());
		if (pullRefreshEnabled && !pullRefreshing) {
			// Pulled past the content: releasing now refreshes.
			header.setState(header.getVisibleHeight() > getHeaderContentHeight() + header.getHeaderOffset() ? 1 : 0);
		}
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = header.getVisibleHeight();
		int finalHeight = header.getHeaderOffset();
		// While refreshing the content stays shown.
		if (pullRefreshing && height >= getHeaderContentHeight() + finalHeight) {
			finalHeight += getHeaderContentHeight();
		}
		scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = ev.getRawY() - lastY;
				lastY = ev.getRawY();
				if (pullRefreshEnabled && getFirstVisiblePosition() == 0
						&& (header.getVisibleHeight() > header.getHeaderOffset() || deltaY > 0)) {
					updateHeaderHeight(deltaY / OFFSET_RATIO);
				}
				break;
			default:
				lastY = -1;
				if (getFirstVisiblePosition() == 0) {
					if (pullRefreshEnabled && !pullRefreshing && header.getState() == 1) {
						pullRefreshing = true;
						header.setState(2);
						if (refreshListener != null) {
							refreshListener.onRefresh();
						}
					}
					resetHeaderHeight();
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			header.setVisibleHeight(scroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A scroll of the user's that stops at the footer row loads the next page once (a scroll the app starts
		// loads nothing); a list without a load listener loads nothing.
		if (scrollState == SCROLL_STATE_IDLE && userScrolling && pullLoadEnabled && !pullLoading && !pullRefreshing
				&& loadMoreListener != null && getCount() > getHeaderViewsCount() + getFooterViewsCount()
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
		userScrolling = scrollState == SCROLL_STATE_TOUCH_SCROLL || userScrolling && scrollState != SCROLL_STATE_IDLE;
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
