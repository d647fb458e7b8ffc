/*
 * Renders contact search results as rows with a name and a checkbox, using
 * BaseSearchContactListAdapter's inflater and item lookup. The checkbox shows whether the contact
 * is in the selectedContacts set. That set is held by reference, so changes made to it elsewhere
 * show on the next redraw.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;

import java.util.Set;

public class SearchContactAdapter extends
        BaseSearchContactListAdapter {

    private Set<Contact> selectedContacts;

    public SearchContactAdapter(Context context, Set<Contact> selectedContacts) {
        super(context);

        this.selectedContacts = selectedContacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactListItemViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_list_item, parent,
                    false);
            viewHolder = new ContactListItemViewHolder(
                    convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactListItemViewHolder) convertView
                    .getTag();
        }
        Contact contact = this.getItem(position);
        // The contact is stored on the row container so it can be read back from that view.
        viewHolder.container.setTag(contact);
        // Membership relies on the set's contains, so it depends on Contact's equals and hashCode.
        viewHolder.checkBox.setChecked(selectedContacts.contains(contact));
        viewHolder.nameView.setText(contact.getDisplayName());

        return convertView;
    }

}
