/*
 * Pages a list of emoticon ids 20 per page. Each page is a 7-column GridView backed by an
 * EmoticonGridAdapter over its slice of the list. An empty list gives a single page that shows a
 * hint text instead of a grid. Because getItemPosition returns POSITION_NONE, each setEmoticonIds
 * call makes the pager rebuild all pages. The indicator icon is supplied only when there is more
 * than one page.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.viewpagerindicator.IconPagerAdapter;
import com.qualeto.android.mimi.R;

import java.util.ArrayList;
import java.util.List;

public class EmoticonPagerAdapter extends PagerAdapter implements
		IconPagerAdapter {
	private Context context;
	private int screenWidth;
	private int gridPadding;
	private List<Integer> emoticonIds;

	public EmoticonPagerAdapter(Context context, int screenWidth) {
		this.context = context;
		this.screenWidth = screenWidth;
		gridPadding = context.getResources().getDimensionPixelSize(
				R.dimen.emoticon_item_padding);
		emoticonIds = new ArrayList<Integer>();
	}

	public void setEmoticonIds(List<Integer> emoticonIds) {
		this.emoticonIds = emoticonIds;
		notifyDataSetChanged();
	}

	@Override
	public int getIconResId(int index) {
		// With 20 ids or fewer there is a single page, and 0 means the indicator shows no icon.
		return emoticonIds.size() > 20 ? R.drawable.ic_publish_template_pager_indicator : 0;
	}

	@Override
	public int getCount() {
		// 45 ids give ceil(2.25) = 3 pages. An empty list still counts as one page so the hint can
		// be shown.
		return emoticonIds.size() == 0 ? 1 : (int) Math.ceil(emoticonIds.size() / 20f);
	}

	public Object instantiateItem(ViewGroup container, int position) {
		View view;
		if (emoticonIds.size() == 0) {
			TextView textView = new TextView(context);
			view = textView;
			textView.setGravity(Gravity.CENTER);
			textView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			textView.setTextColor(context.getResources().getColor(R.color.hint_text));
			textView.setText(context.getString(R.string.recent_emoticon_empty));

			container.addView(view);
		} else {
			GridView gridView = new GridView(context);
			view = gridView;
			gridView.setGravity(Gravity.CENTER_VERTICAL);
			gridView.setNumColumns(7);
			// The grid has padding on the sides and bottom but none on top.
			gridView.setPadding(gridPadding, 0, gridPadding, gridPadding);
			gridView.setColumnWidth(getColumnWidth());
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridView.setAdapter(new EmoticonGridAdapter(context,
					getEmoticonIds(position), getColumnWidth()));
			container.addView(gridView);
		}

		return view;
	}

	private List<Integer> getEmoticonIds(int position) {
		int start = getItemStartIndex(position);
		int end = start + 20;
		// For 45 ids, page 2 takes subList(40, 45). subList is a view of emoticonIds, not a copy.
		return emoticonIds.subList(start, Math.min(end, emoticonIds.size()));
	}

	private int getItemStartIndex(int position) {
		return position * 20;
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes ViewPager destroy and recreate every page on notifyDataSetChanged,
		// so already built pages get the new ids.
		return POSITION_NONE;
	}

	private int getColumnWidth() {
		// With a screen width of 720 and padding of 10, each column is (720 - 20) / 7 = 100
		// pixels, and that value also sizes each square cell.
		return (screenWidth - gridPadding * 2) / 7;
	}
}
