/*
 * Splits an emoticon id list into ViewPager pages of up to 20 each, with each page shown as a
 * 7-column GridView run by an EmoticonPageAdapter. An empty list gives a single page with a
 * centred hint text instead. setEmoticons replaces the list. getItemPosition then makes every page
 * rebuild, so the pages reflect the new list.
 */
package com.qualeto.android.mimi.ui.apdaters.emoticon;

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

public class EmoticonPagerAdapter extends PagerAdapter implements IconPagerAdapter {

	private Context context;

	private int width;

	private int padding;

	/**
	 * Stored by reference and read again whenever pages are built. A null list passed to
	 * setEmoticons would break getCount.
	 */
	private List<Integer> emoticons;

	public EmoticonPagerAdapter(Context context, int widthPx) {
		this.context = context;
		this.width = widthPx;
		this.padding = context.getResources().getDimensionPixelSize(
				R.dimen.emoticon_item_padding);
		this.emoticons = new ArrayList<Integer>();
	}

	public void setEmoticons(List<Integer> emoticons) {
		this.emoticons = emoticons;
		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes the ViewPager drop and recreate every page after
		// notifyDataSetChanged. Without it, pages already built would keep their old sublists.
		return POSITION_NONE;
	}

	@Override
	public int getIconResId(int position) {
		// The indicator icon is only returned when there is more than one page. With 20 or fewer
		// emoticons, 0 is returned.
		return emoticons.size() > EmoticonPageAdapter.EMOTICONS_MAX_PER_PAGE ? R.drawable.ic_publish_template_pager_indicator
				: 0;
	}

	@Override
	public int getCount() {
		// Rounds up, so 45 emoticons give ceil(45 / 20.0) = 3 pages. An empty list still gives 1
		// page, for the hint.
		return emoticons.size() == 0 ? 1 : (int) Math
				.ceil(emoticons.size() / (float) EmoticonPageAdapter.EMOTICONS_MAX_PER_PAGE);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view;
		if (emoticons.size() == 0) {
			TextView hintView = new TextView(context);
			view = hintView;
			hintView.setGravity(Gravity.CENTER);
			hintView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			hintView.setTextColor(context.getResources().getColor(
					R.color.hint_text));
			hintView.setText(context.getString(R.string.recent_emoticon_empty));
			container.addView(view);
		} else {
			GridView gridView = new GridView(context);
			view = gridView;
			gridView.setGravity(Gravity.CENTER_VERTICAL);
			gridView.setNumColumns(7);
			gridView.setPadding(padding, 0, padding, padding);
			gridView.setColumnWidth(getColumnWidth());
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			EmoticonPageAdapter adapter = new EmoticonPageAdapter(context,
					getPageItems(position), getColumnWidth());
			gridView.setAdapter(adapter);
			container.addView(view);
		}
		return view;
	}

	private List<Integer> getPageItems(int position) {
		int start = getPageStart(position);
		// Page 2 of 45 emoticons starts at 40 and ends at min(60, 45) = 45, so it holds 5 ids.
		return emoticons.subList(start, Math.min(start + EmoticonPageAdapter.EMOTICONS_MAX_PER_PAGE,
				emoticons.size()));
	}

	private int getPageStart(int position) {
		return position * EmoticonPageAdapter.EMOTICONS_MAX_PER_PAGE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	private int getColumnWidth() {
		// Splits the width left after the side padding across 7 columns. For example, width 720
		// with padding 10 gives (720 - 20) / 7 = 100 px, and integer division drops any remainder.
		return (width - padding * 2) / 7;
	}
}
