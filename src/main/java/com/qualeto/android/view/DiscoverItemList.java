package com.qualeto.android.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.DiscoverItem;
import com.qualeto.android.util.Utils;

import java.util.List;

/**
 * The discover list: groups of rows, each group under a gap header. A row's view id is its item's
 * id, and a click reports the item.
 */
public class DiscoverItemList extends LinearLayout implements View.OnClickListener {

	public interface OnItemClickListener {
		void onClick(DiscoverItem item);
	}

	private LayoutInflater inflater;
	private OnItemClickListener itemClickListener;

	public DiscoverItemList(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		inflater = LayoutInflater.from(context);
	}

	public void setItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public void onClick(View v) {
		if (itemClickListener != null) {
			itemClickListener.onClick((DiscoverItem) v.getTag());
		}
	}

	public void add(List<DiscoverItem> items) {
		addView(inflater.inflate(R.layout.discover_list_header, this, false));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int count = items.size();
		for (int i = 0; i < count; i++) {
			DiscoverItem item = items.get(i);
			DiscoverItemView itemView = (DiscoverItemView) inflater.inflate(R.layout.older_discover_list_item, this, false);
			itemView.setId(item.getId());
			itemView.setCompoundDrawables(getResources(), item.getIconId());
			itemView.setText(item.getTitleId());
			itemView.setLineVisibility(i == count - 1 ? View.GONE : View.VISIBLE);
			itemView.refreshRedDotOrNewCount(item);
			itemView.setTag(item);
			itemView.setOnClickListener(this);
			addView(itemView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dipToPixels(dm, 48)));
		}
	}

	/**
	 * The last group also ends the list with a one-pixel divider.
	 */
	public void addLast(List<DiscoverItem> items) {
		add(items);
		View sep = new View(getContext());
		sep.setBackgroundColor(getResources().getColor(R.color.divider));
		addView(sep, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
	}
}
