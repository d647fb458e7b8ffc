/*
 * Caches a contact row's root, name and phone number views so the contact adapters in this package
 * can rebind a recycled row without lookups.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class ExtendContactListItemViewHolder {
	View container;
	TextView nameView;
	TextView pnoView;

	ExtendContactListItemViewHolder(View convertView) {
		// The container is the row's root view itself rather than a child, so a tag set on it is
		// the row's own tag.
		container = convertView;
		nameView = (TextView) convertView.findViewById(R.id.name);
		pnoView = (TextView) convertView.findViewById(R.id.pno);
	}
}
