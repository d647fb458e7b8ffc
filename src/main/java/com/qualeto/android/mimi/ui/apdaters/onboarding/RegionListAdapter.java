/*
 * Flat list adapter that shows each country's name and code in a region_list_item row. Rows are
 * recycled, with their RegionItemViewHolder kept in the view's default tag. Each bound row also
 * carries its Country under the country_tag key, so a click handler can read the country straight
 * from the view.
 */
package com.qualeto.android.mimi.ui.apdaters.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.authenticator.Country;

import java.util.ArrayList;
import java.util.List;

public class RegionListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Country> countries;

	public RegionListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		countries = new ArrayList<Country>();
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(int position) {
		return getCountry(position);
	}

	public Country getCountry(int position) {
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		RegionItemViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.region_list_item, parent, false);
			holder = new RegionItemViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (RegionItemViewHolder) view.getTag();
		}
		Country country = getCountry(position);
		// The keyed tag is separate from the default tag, which holds the view holder.
		view.setTag(R.id.country_tag, country);
		holder.regionName.setText(country.getName());
		holder.regionCode.setText(country.getCode());
		return view;
	}

	public void setCountries(List<Country> countries) {
		// The given list is stored as is, not copied, and must not be null because getCount reads
		// its size.
		this.countries = countries;
		notifyDataSetChanged();
	}

}
