/*
 * Shows circle names in a plain list. It wraps a caller-owned list that can be replaced through
 * setCircles, and each row is a single TextView.
 */
package com.qualeto.android.mimi.ui.apdaters.circle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;

import java.util.List;

public class CircleListAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	/**
	 * Kept by reference and may be null, in which case the list shows no rows.
	 */
	private List<? extends Circle> circles;

	public CircleListAdapter(Context context, List<? extends Circle> circles) {
		this.circles = circles;
		this.inflater = LayoutInflater.from(context);
	}

	public void setCircles(List<? extends Circle> circles) {
		this.circles = circles;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return circles == null ? 0 : circles.size();
	}

	@Override
	public Object getItem(int position) {
		return getCircle(position);
	}

	public Circle getCircle(int position) {
		return circles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids are not stable when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflated layout's root is cast straight to TextView, so circle_category_list_item
		// must have a TextView as its root.
		TextView item = (TextView) (convertView == null ? inflater.inflate(
				R.layout.circle_category_list_item, parent, false) : convertView);
		Circle circle = getCircle(position);
		item.setText(circle.getName());
		return item;
	}

}
