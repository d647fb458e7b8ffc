// Stand-in for the PinnedHeaderListView library's PinnedHeaderListView (za.co.immedia.pinnedheaderlistview),
// which no registry serves: a ListView of a SectionedBaseAdapter that, while pinning is on, draws the
// header of the top row's section over the top edge (pushed up by the next header), and reports clicks
// as section and position.
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

	/** Takes a click on a row as (section, position in section); a header click goes to onSectionClick. */
	public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int rawPosition, long id) {
			ListAdapter adapter = (ListAdapter) adapterView.getAdapter();
			int position = rawPosition;
			if (adapter instanceof HeaderViewListAdapter) {
				position -= ((HeaderViewListAdapter) adapter).getHeadersCount();
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			if (position < 0 || position >= adapter.getCount()) {
				return;
			}
			if (!(adapter instanceof SectionedBaseAdapter)) {
				// a plain adapter's rows are one section
				onItemClick(adapterView, view, 0, position, id);
				return;
			}
			SectionedBaseAdapter sectioned = (SectionedBaseAdapter) adapter;
			int section = sectioned.getSectionForPosition(position);
			int inSection = sectioned.getPositionInSectionForPosition(position);
			if (inSection == -1) {
				onSectionClick(adapterView, view, section, id);
			} else {
				onItemClick(adapterView, view, section, inSection, id);
			}
		}

		public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

		public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {
		}
	}

	/** The header drawn pinned at the top, or null when none is. */
	protected View mCurrentHeader;
	private SectionedBaseAdapter adapter;
	private OnScrollListener scrollListener;
	private boolean pinHeaders = true;
	private int currentSection = -1;
	private int currentHeaderType = -1;
	private float headerOffset;

	public PinnedHeaderListView(Context context) {
		super(context);
		super.setOnScrollListener(this);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
	}

	public void setPinHeaders(boolean pinHeaders) {
		this.pinHeaders = pinHeaders;
		if (!pinHeaders) {
			mCurrentHeader = null;
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
		mCurrentHeader = null;
		currentSection = -1;
		super.setAdapter(adapter);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		super.setOnItemClickListener(listener);
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		int first = firstVisibleItem - getHeaderViewsCount();
		if (adapter == null || !pinHeaders || first < 0 || first >= adapter.getCount() || visibleItemCount == 0) {
			mCurrentHeader = null;
			currentSection = -1;
			return;
		}
		int section = adapter.getSectionForPosition(first);
		if (section != currentSection || mCurrentHeader == null) {
			// A header view is reused only for a header of the same type.
			int type = adapter.getSectionHeaderViewType(section);
			mCurrentHeader = adapter.getSectionHeaderView(section, type == currentHeaderType ? mCurrentHeader : null, this);
			currentSection = section;
			currentHeaderType = type;
		}
		measureHeader(mCurrentHeader);
		headerOffset = 0;
		// The next section's header pushes the pinned one up as it reaches it.
		for (int i = 1; i < visibleItemCount; i++) {
			int position = first + i;
			if (position < adapter.getCount() && adapter.isSectionHeader(position)) {
				View next = getChildAt(i);
				if (next != null && next.getTop() < mCurrentHeader.getMeasuredHeight()) {
					headerOffset = next.getTop() - mCurrentHeader.getMeasuredHeight();
				}
				break;
			}
		}
		invalidate();
	}

	private void measureHeader(View header) {
		ViewGroup.LayoutParams params = header.getLayoutParams();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int heightSpec = params != null && params.height > 0
				? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		header.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightSpec);
		header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (adapter != null && pinHeaders && mCurrentHeader != null) {
			int save = canvas.save();
			canvas.translate(getPaddingLeft(), headerOffset);
			canvas.clipRect(0, 0, getWidth(), mCurrentHeader.getMeasuredHeight());
			mCurrentHeader.draw(canvas);
			canvas.restoreToCount(save);
		}
	}
}
