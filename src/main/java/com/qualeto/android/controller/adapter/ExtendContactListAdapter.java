/*
 * Binds a sectioned contact list whose rows show each contact's name and phone number. Sections,
 * items and the inflater come from BaseContactListAdapter, and unlike ContactListAdapter there is
 * no selection state.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;

import java.util.List;

public class ExtendContactListAdapter extends BaseContactListAdapter {

	public ExtendContactListAdapter(Context context,
			SimpleArrayMap<Integer, String> sectionStartingIndexer,
			List<Contact> contacts, List<Contact> rContacts) {
		super(context, sectionStartingIndexer, contacts, rContacts);
	}

	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		ExtendContactListItemViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.anonymous_letter_receiver_item, parent, false);
			holder = new ExtendContactListItemViewHolder(convertView);
			// The holder is stored under holder_tag because the plain tag slot receives the
			// contact below.
			convertView.setTag(R.id.holder_tag, holder);
		} else {
			holder = (ExtendContactListItemViewHolder) convertView.getTag(R.id.holder_tag);
		}

		Contact contact = getItem(section, position);
		// The container is the row root, so the contact becomes the row's plain tag and code given
		// the row can recover it.
		holder.container.setTag(contact);
		holder.nameView.setText(contact.getDisplayName());
		holder.pnoView.setText(contact.getPhoneNumber());
		return convertView;
	}

}
