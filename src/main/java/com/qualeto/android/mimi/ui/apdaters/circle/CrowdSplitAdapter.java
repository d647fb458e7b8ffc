/*
 * Lays out circles as buttons and reports a tapped circle to an OnCircleSelectedListener. getView
 * puts each button's Circle into the button's own tag. The adapter, as the shared click handler,
 * reads that tag back in onClick, so a click on a recycled button always reports the circle it is
 * bound to at that moment.
 */
package com.qualeto.android.mimi.ui.apdaters.circle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.ui.OnCircleSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class CrowdSplitAdapter extends BaseAdapter implements View.OnClickListener{

	private List<Circle> circles;

	private Context context;

	private OnCircleSelectedListener listener;

	public CrowdSplitAdapter(Context context, OnCircleSelectedListener listener) {
		this.context = context;
		this.listener = listener;
		this.circles = new ArrayList<Circle>();
	}

	/**
	 * A null list is ignored and the previous circles stay on screen.
	 */
	public void setCircles(List<Circle> list) {
		if (list != null) {
			this.circles = list;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return circles.size();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button view;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.crowd_splits, parent, false);
			view = (Button) convertView.findViewById(R.id.crowd);
			// The row's tag caches the Button, while the Button's own tag is set to the Circle at
			// each bind.
			convertView.setTag(view);
		} else {
			view = (Button) convertView.getTag();
		}
		view.setText(getCircle(position).getName());
		// One click listener (this adapter) serves every button, and the tag set on the next line
		// tells the buttons apart.
		view.setOnClickListener(this);
		view.setTag(getCircle(position));
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The instanceof test also rejects a null tag, so a button that was never bound is
		// ignored. A null listener drops the selection quietly.
		if (v.getTag() != null && (v.getTag() instanceof Circle)) {
			Circle circle = (Circle) v.getTag();
			if(listener != null) {
				listener.onCircleSelected(circle);
			}
		}
	}
}
