/*
 * Binds contact rows with a checkbox that shows whether each contact is in a caller-supplied
 * selection set. Sections, items and the inflater come from BaseContactListAdapter.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;

import java.util.List;
import java.util.Set;

public class ContactListAdapter extends BaseContactListAdapter {
	private Set<Contact> selectedContacts;

	public ContactListAdapter(Context context,
			SimpleArrayMap<Integer, String> sectionStartingIndexer,
			List<Contact> contacts, List<Contact> recentContacts,
			Set<Contact> selectedContacts) {
		super(context, sectionStartingIndexer, contacts, recentContacts);
		// The set is kept by reference, so changes the caller makes show on the next bind.
		this.selectedContacts = selectedContacts;
	}

	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		ContactListItemViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_list_item, parent,
					false);
			holder = new ContactListItemViewHolder(convertView);
			// The holder uses the keyed holder_tag slot, which leaves the plain tag free.
			convertView.setTag(R.id.holder_tag, holder);
		} else {
			holder = (ContactListItemViewHolder) convertView.getTag(R.id.holder_tag);
		}

		Contact contact = getItem(section, position);
		// The container is tagged with the contact, so code that gets only the container view can
		// recover which contact it shows.
		holder.container.setTag(contact);
		// Membership is checked on every bind and depends on Contact's equals and hashCode.
		holder.checkBox.setChecked(selectedContacts.contains(contact));
		holder.nameView.setText(contact.getDisplayName());
		return convertView;
	}
}
