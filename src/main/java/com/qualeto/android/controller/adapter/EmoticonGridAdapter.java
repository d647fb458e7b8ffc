/*
 * Fills one emoticon page of 21 cells. The first cells show emoticons from the given id list,
 * cells past the list up to index 19 are blank spacers, and cell 20 is the delete key.
 * getItemViewType picks the kind of each cell and getView routes to one builder per kind.
 * Reporting three view types means recycling only hands back a view of the same kind. Every cell
 * uses the same square layout params.
 */
package com.qualeto.android.controller.adapter;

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

public class EmoticonGridAdapter extends BaseAdapter {
	private static final int TYPE_EMOTICON = 0;
	private static final int TYPE_EMPTY = 1;
	private static final int TYPE_DELETE = 2;

	private Context context;
	private List<Integer> emoticonIds;
	private AbsListView.LayoutParams params;
	private LayoutInflater inflater;

	public EmoticonGridAdapter(Context context, List<Integer> emoticonResIds,
			int itemSize) {
		this.context = context;
		emoticonIds = emoticonResIds;
		inflater = LayoutInflater.from(context);
		params = new AbsListView.LayoutParams(itemSize, itemSize);
	}

	@Override
	public int getCount() {
		// There are 20 emoticon slots plus the delete key. With more than 20 ids, cell 20 would be
		// classed as an emoticon and no delete key would show.
		return 21;
	}

	@Override
	public Integer getItem(int position) {
		// Cells past the end of the list return -1.
		return position < emoticonIds.size() ? emoticonIds.get(position) : -1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// With 15 ids, positions 0 to 14 are emoticons, 15 to 19 are empty, and 20 is the delete
		// key.
		return (position < emoticonIds.size()) ? TYPE_EMOTICON
				: (position < 20) ? TYPE_EMPTY : TYPE_DELETE;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemViewType(position) == TYPE_EMOTICON ? getEmoticonItemView(
				position, convertView, parent)
				: TYPE_DELETE == getItemViewType(position) ? getDeleteItemView(position,
						convertView, parent) : getEmptyItemView(position,
						convertView, parent);
	}

	private View getEmoticonItemView(int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.emoticon_item, null);
			// The params are applied only on inflate. Inflating with a null parent leaves no grid
			// layout params, and recycled views keep these.
			convertView.setLayoutParams(params);
		}

		int emoticonId = getItem(position);
		ImageView imageView = (ImageView) convertView;
		// The emoticon id is kept as the tag, so code given only the cell can read which emoticon
		// it shows.
		imageView.setTag(emoticonId);
		imageView.setImageResource(EmoticonHelper
				.getEmoticonIcon(emoticonId));
		return convertView;
	}

	private View getEmptyItemView(int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			// A bare View with the same square params fills an unused slot, so the delete key
			// stays in the last cell.
			convertView = new View(context);
			convertView.setLayoutParams(params);
		}

		return convertView;
	}

	private View getDeleteItemView(int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.delete_emoticon_item, null);
			convertView.setLayoutParams(params);
		}

		return convertView;
	}
}
