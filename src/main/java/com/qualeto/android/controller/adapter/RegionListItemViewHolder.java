/*
 * Caches the region and code text views of a region list row, so a recycled row can be rebound
 * without looking them up again.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class RegionListItemViewHolder {
    TextView           regionView;
    TextView           codeView;

    RegionListItemViewHolder(View convertView) {
        regionView = (TextView) convertView.findViewById(R.id.region);
        codeView = (TextView) convertView.findViewById(R.id.code);
    }
}
