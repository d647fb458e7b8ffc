/*
 * Fills one page of the template grid with square image cells, one for each drawable resource id
 * in the given slice.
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

import java.util.List;

public class TemplateGridAdapter extends BaseAdapter {
	private List<Integer> templateResIds;
	/**
	 * Overall index of the slice's first template within the full template list.
	 */
	private int start;
	
	private LayoutInflater inflater;
	private AbsListView.LayoutParams params;
	
	public TemplateGridAdapter(Context context, List<Integer> templateResIds, int start, int columnWidth) {
		this.templateResIds = templateResIds;
		this.start = start;
		this.inflater = LayoutInflater.from(context);
		this.params = new AbsListView.LayoutParams(columnWidth, columnWidth);
	}

	@Override
	public int getCount() {
		return templateResIds.size();
	}

	@Override
	public Integer getItem(int position) {
		return templateResIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.template_item, null);
			// One shared params object sizes every cell at columnWidth by columnWidth.
			convertView.setLayoutParams(params);
		}
		
		int resId = getItem(position);
		// The layout's root must be an ImageView for this cast to succeed.
		ImageView imageView = (ImageView)convertView;
		// The tag is the template's 1-based overall number: start 10 and position 2 give 13.
		imageView.setTag(start + position + 1);
		imageView.setImageResource(resId);
		return convertView;
	}
	
}
