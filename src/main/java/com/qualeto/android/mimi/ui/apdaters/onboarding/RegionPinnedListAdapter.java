/*
 * Sectioned adapter for a pinned-header region list: section 0 lists the hot regions, and every
 * later section is a slice of one countries list. sectionTitles maps each slice's start index in
 * countries to its title, in key order, and its size is the section count. So it needs an entry
 * for section 0 too, whose title is replaced with the hot-region string.
 */
package com.qualeto.android.mimi.ui.apdaters.onboarding;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.authenticator.Country;

import java.util.List;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class RegionPinnedListAdapter extends SectionedBaseAdapter {

	private LayoutInflater inflater;
	private List<Country> countries;
	private List<Country> hotRegions;
	private SparseArray<String> sectionTitles;
	private String hotRegionTitle;

	public RegionPinnedListAdapter(Context context, List<Country> hotRegions, List<Country> countries, SparseArray<String> sectionTitles) {
		inflater = LayoutInflater.from(context);
		this.hotRegions = hotRegions;
		this.countries = countries;
		this.sectionTitles = sectionTitles;
		hotRegionTitle = context.getResources().getString(R.string.hot_region);
	}

	public Country getCountry(int section, int positionInSection) {
		// Example: with keys 0, 5 and 12, section 1 begins at countries index 5, so its position 2
		// is countries index 7.
		return section == 0 ? hotRegions.get(positionInSection) : countries.get(sectionTitles.keyAt(section) + positionInSection);
	}

	@Override
	public Object getItem(int section, int position) {
		return getCountry(section, position);
	}

	@Override
	public long getItemId(int section, int position) {
		// Every item gets id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public int getSectionCount() {
		return sectionTitles.size();
	}

	@Override
	public int getCountForSection(int section) {
		// With keys 0, 5 and 12 and 20 countries, section 1 has 12 - 5 = 7 rows and the last
		// section has 20 - 12 = 8.
		return section == 0 ? hotRegions.size() : section == getSectionCount() - 1 ? countries.size() - sectionTitles.keyAt(section) : sectionTitles.keyAt(section + 1)
				- sectionTitles.keyAt(section);
	}

	@Override
	public View getItemView(int section, int position, View view, ViewGroup parent) {
		RegionItemViewHolder holder;
		if (view == null) {
			// Inflating with a null parent means the row root's XML layout parameters are not
			// applied.
			view = inflater.inflate(R.layout.region_list_item, null);
			holder = new RegionItemViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (RegionItemViewHolder) view.getTag();
		}
		Country country = getCountry(section, position);
		view.setTag(R.id.country_tag, country);
		holder.regionName.setText(country.getName());
		holder.regionCode.setText(country.getCode());
		return view;
	}

	@Override
	public View getSectionHeaderView(int section, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.pinned_header_list_view_section_header_item, parent, false);
			// The header's title TextView is stored as the tag so reused headers skip the lookup.
			view.setTag(view.findViewById(R.id.header));
		}

		String title = sectionTitles.valueAt(section);
		TextView titleTextView = (TextView) view.getTag();
		// Section 0 always shows the hot-region title, whatever sectionTitles holds for it.
		titleTextView.setText(section == 0 ? hotRegionTitle : title);

		return view;
	}
}
