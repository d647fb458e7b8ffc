/*
 * Feeds a pinned-header sectioned list from a SectionMap of string headers and ChatOption rows.
 * The list library sizes itself with getSectionCount and getCountForSection, then binds each
 * header with getSectionHeaderView and each row with getItemView, and all of these read the same
 * sectionMap. Each row shows a localized title with a fixed-size square icon on its left, and the
 * divider under the last row of each section is hidden. A header whose title is the empty string
 * hides its text and both side lines.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ChatOption;
import com.qualeto.android.model.domain.SectionMap;
import com.qualeto.android.util.Utils;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class ChatOptionAdapter extends SectionedBaseAdapter {
	private LayoutInflater inflater;
	private SectionMap<String, ChatOption> sectionMap;
	private int iconSize;

	public ChatOptionAdapter(Context context,
			SectionMap<String, ChatOption> sectionMap) {
		this.inflater = LayoutInflater.from(context);
		this.sectionMap = sectionMap;
		// The icon edge is 28 dp converted to pixels once here, so every row's icon gets the same
		// size without recomputing it on each bind.
		this.iconSize = Utils.dipToPixels(context.getResources()
				.getDisplayMetrics(), 28);
	}

	@Override
	public ChatOption getItem(int section, int position) {
		return sectionMap.getData(section).get(position);
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return sectionMap.count();
	}

	@Override
	public int getCountForSection(int section) {
		return sectionMap.count(section);
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		ViewHolder vholder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.chat_option_drop_down_item, null);
			vholder = new ViewHolder(convertView);
			// The holder is kept as the view's tag so a recycled convertView skips the
			// findViewById lookups.
			convertView.setTag(vholder);
		} else {
			vholder = (ViewHolder) convertView.getTag();
		}

		ChatOption chatOption = getItem(section, position);
		vholder.title.setText(chatOption.titleResId());

		Drawable drawable = vholder.title.getContext().getResources()
				.getDrawable(chatOption.iconResId());
		// setCompoundDrawables draws with the drawable's own bounds, so the bounds must be set
		// first or the icon would not appear at the intended square size.
		drawable.setBounds(0, 0, iconSize, iconSize);
		vholder.title.setCompoundDrawables(drawable, null, null, null);

		// The divider is hidden only under the last row of the section: with 3 rows, position 2
		// equals 3 - 1 and gets GONE, while positions 0 and 1 get VISIBLE. Both cases are set
		// because a recycled view keeps its previous visibility.
		Utils.setVisibility(
				vholder.line,
				position == getCountForSection(section) - 1 ? View.GONE
						: View.VISIBLE);
		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.chat_option_drop_down_section_header, null);
			// The tag is the title TextView itself rather than a holder object, so reuse casts the
			// tag straight to TextView.
			convertView.setTag(convertView.findViewById(R.id.title));
		}

		String title = sectionMap.getHeader(section);
		TextView titleView = (TextView) convertView.getTag();
		titleView.setText(title);

		// Only an exact empty string hides the title and the two flanking lines. Any other title,
		// including null, leaves all three visible, and each bind resets them for recycled
		// headers.
		Utils.setVisibility(titleView, "".equals(title) ? View.GONE
				: View.VISIBLE);
		Utils.setVisibility(convertView.findViewById(R.id.line_left),
				"".equals(title) ? View.GONE : View.VISIBLE);
		Utils.setVisibility(convertView.findViewById(R.id.line_right),
				"".equals(title) ? View.GONE : View.VISIBLE);
		return convertView;
	}

	/**
	 * Caches a row's title and divider views for reuse.
	 */
	private static class ViewHolder {
		private TextView title;
		private View line;

		ViewHolder(View convertView) {
			title = (TextView) convertView.findViewById(R.id.title);
			line = convertView.findViewById(R.id.line);
		}
	}
}
