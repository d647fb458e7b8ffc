/*
 * Fills one page of the emoticon grid with a fixed 21 cells. The page's emoticons come first,
 * blank cells fill the gap, and a delete cell always sits last. getItemViewType sorts positions
 * into these three kinds, and getView sends each kind to its own builder, so recycled views are
 * only reused for cells of the same kind. Every cell gets the same square layout params, sized
 * from the column width the pager works out.
 */
package com.qualeto.android.mimi.ui.apdaters.emoticon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EmoticonHelper;

import java.util.List;

public class EmoticonPageAdapter extends BaseAdapter {
	
	/**
	 * A page holds up to 20 emoticons plus one delete cell, 21 cells in all. That makes exactly 3
	 * rows in the pager's 7-column grid.
	 */
	public static final int EMOTICONS_MAX_PER_PAGE = 20;

	private Context context;
	private LayoutInflater inflater;
	private AbsListView.LayoutParams itemParams;
	/**
	 * Holds the emoticon ids for this page only, between 0 and 20 of them.
	 */
	private List<Integer> items;

	public EmoticonPageAdapter(Context context, List<Integer> items,
			int columnWidth) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.itemParams = new AbsListView.LayoutParams(columnWidth, columnWidth);
	}

	@Override
	public int getCount() {
		return EMOTICONS_MAX_PER_PAGE + 1;
	}

	@Override
	public Object getItem(int position) {
		return getEmoticon(position);
	}

	public Integer getEmoticon(int position) {
		// Positions past the page's items give -1, which is never drawn because those cells are
		// blank or delete cells.
		return position < items.size() ? items.get(position) : Integer.valueOf(-1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// With 5 emoticons, positions 0 to 4 are type 0 (emoticon), 5 to 19 are type 1 (blank) and
		// 20 is type 2 (delete). With a full page of 20, there are no blank cells.
		return position < items.size() ? 0 : (position < EMOTICONS_MAX_PER_PAGE ? 1
				: 2);
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemViewType(position) == 0 ? createEmoticonView(position,
				convertView, parent)
				: (2 == getItemViewType(position) ? createDeleteView(position,
						convertView, parent) : createEmptyView(position,
						convertView, parent));
	}

	private View createEmoticonView(int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.emoticon_item, null);
			convertView.setLayoutParams(itemParams);
		}
		Integer emoticon = getEmoticon(position);
		ImageView holder = (ImageView) convertView;
		// The emoticon id is stored in the cell's tag, so a click handler can read which emoticon
		// was tapped.
		holder.setTag(emoticon);
		holder.setImageResource(EmoticonHelper.getEmoticonIcon(emoticon));
		return convertView;
	}

	private View createEmptyView(int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = new View(context);
			convertView.setLayoutParams(itemParams);
		}
		return convertView;
	}

	private View createDeleteView(int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.delete_emoticon_item, null);
			convertView.setLayoutParams(itemParams);
		}
		return convertView;
	}

}
