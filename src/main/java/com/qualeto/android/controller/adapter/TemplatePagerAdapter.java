/*
 * Splits the templates_s drawable array into pages of ten for a ViewPager. Each page is a
 * five-column GridView whose TemplateGridAdapter receives that page's slice and start index. Every
 * page indicator uses the same icon.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.viewpagerindicator.IconPagerAdapter;
import com.qualeto.android.mimi.R;

import java.util.ArrayList;
import java.util.List;

public class TemplatePagerAdapter extends PagerAdapter implements IconPagerAdapter {
	private static final int PAGE_ITEM_COUNT = 10;
	private static final int PAGE_COLUMN_COUNT = 5;
	private static final int GRID_PADDING = 10;
	
	private Context context;
	private int screenWidth;
	private List<Integer> templateResIds;
	
	public TemplatePagerAdapter(Context context, int screenWidth) {
		this.context = context;
		this.screenWidth = screenWidth;
		this.templateResIds = new ArrayList<Integer>();
		
		TypedArray templates = context.getResources().obtainTypedArray(R.array.templates_s);
		int length = templates.length();
		for (int i = 0; i<length; ++i) {
			// An entry that is not a resource yields 0.
			templateResIds.add(templates.getResourceId(i, 0));
		}
		// The TypedArray is recycled once all ids have been copied out.
		templates.recycle();
	}

	@Override
	public int getIconResId(int index) {
		return R.drawable.ic_publish_template_pager_indicator;
	}

	@Override
	public int getCount() {
		// Ceiling division: 23 templates give 3 pages, with the last holding 3; an empty array
		// gives 0.
		return (int)Math.ceil(templateResIds.size()/(double)PAGE_ITEM_COUNT);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridView gridView = new GridView(context);
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		gridView.setNumColumns(PAGE_COLUMN_COUNT);
		gridView.setPadding(0, GRID_PADDING, 0, GRID_PADDING);
		int columnWidth = getColumnWidth(screenWidth);
		gridView.setColumnWidth(columnWidth);
		gridView.setAdapter(new TemplateGridAdapter(context, getTemplates(position), getItemStartIndex(position), getColumnWidth(screenWidth)));
		container.addView(gridView);
		return gridView;
	}
	
	private List<Integer> getTemplates(int position) {
		int start = getItemStartIndex(position);
		int end = start + PAGE_ITEM_COUNT;
		// Returns a subList view of the shared list; page 2 of 23 runs from 20 to min(30, 23) =
		// 23.
		return templateResIds.subList(start, Math.min(end, templateResIds.size()));
	}
	
	private int getItemStartIndex(int position) {
		return position * PAGE_ITEM_COUNT;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// instantiateItem returns the GridView itself, so identity is the match.
		return view == obj;
	}

	private static int getColumnWidth(int screenWidth) {
		// Integer division: a 1080 px screen gives 216 px columns.
		return screenWidth/PAGE_COLUMN_COUNT;
	}
	
	public static int getPagerHeight(int screenWidth) {
		// Three column widths plus top and bottom padding: 1080 px gives 216 * 3 + 20 = 668.
		return getColumnWidth(screenWidth) * 3 + 2 * GRID_PADDING;
	}
}
