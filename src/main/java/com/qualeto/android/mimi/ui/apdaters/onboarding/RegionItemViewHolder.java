/*
 * Holds the name and code text views of a region_list_item row so adapters look them up once per
 * inflated row instead of on each bind.
 */
package com.qualeto.android.mimi.ui.apdaters.onboarding;

import android.view.View;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class RegionItemViewHolder {
	TextView regionName;

	TextView regionCode;

	RegionItemViewHolder(View rootView) {
		regionName = (TextView) rootView.findViewById(R.id.region);
		regionCode = (TextView) rootView.findViewById(R.id.code);
	}
}
