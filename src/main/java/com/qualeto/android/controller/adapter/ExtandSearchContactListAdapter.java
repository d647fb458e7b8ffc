/*
 * Binds flat search results from BaseSearchContactListAdapter into rows showing each contact's
 * name and phone number. It uses the same row layout and holder as ExtendContactListAdapter.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;

public class ExtandSearchContactListAdapter extends
		BaseSearchContactListAdapter {

	public ExtandSearchContactListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExtendContactListItemViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.anonymous_letter_receiver_item, parent, false);
			holder = new ExtendContactListItemViewHolder(convertView);
			// The holder uses the keyed holder_tag slot, which leaves the plain tag free.
			convertView.setTag(R.id.holder_tag, holder);
		} else {
			holder = (ExtendContactListItemViewHolder) convertView.getTag(R.id.holder_tag);
		}

		Contact contact = getItem(position);
		// The container is the row itself, so the contact becomes the row view's plain tag and can
		// be read from it.
		holder.container.setTag(contact);
		holder.nameView.setText(contact.getDisplayName());
		holder.pnoView.setText(contact.getPhoneNumber());
		return convertView;
	}

}
