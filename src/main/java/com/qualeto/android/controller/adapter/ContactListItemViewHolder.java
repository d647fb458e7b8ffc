/*
 * Caches a contact row's container, selection checkbox and name views, looked up once per inflated
 * row. The fields are package-private so adapters in this package read them directly.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class ContactListItemViewHolder {
	View container;
	CheckBox checkBox;
	TextView nameView;

	ContactListItemViewHolder(View convertView) {
		container = convertView.findViewById(R.id.container);
		checkBox = (CheckBox) convertView.findViewById(R.id.selection);
		nameView = (TextView) convertView.findViewById(R.id.name);
	}
}
