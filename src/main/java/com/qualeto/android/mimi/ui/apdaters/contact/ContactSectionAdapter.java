/*
 * Renders the rows of a sectioned, pinned-header contact list drawn from a ContactSectionMap,
 * using the same invite-style row as ContactAdapter. Section counts and headers come from
 * PinnedContactAdapter; only the row view is built here.
 */
package com.qualeto.android.mimi.ui.apdaters.contact;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.models.entities.ContactSectionMap;
import com.qualeto.android.mimi.ui.apdaters.PinnedContactAdapter;
import com.qualeto.android.mimi.ui.widgets.share.InviteViewHolder;

public class ContactSectionAdapter extends PinnedContactAdapter {
    public ContactSectionAdapter(Context context, ContactSectionMap sections) {
        super(context, sections);
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        InviteViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.anonymous_letter_receiver_item, parent, false);
            holder = new InviteViewHolder(convertView);
            convertView.setTag(R.id.holder_tag, holder);
        } else {
            holder = (InviteViewHolder) convertView.getTag(R.id.holder_tag);
        }
        // The contact is looked up by section and by its row within that section, not by a flat
        // position.
        Contact contact = getContact(section, position);
        // Retagged on every bind, so a recycled row always carries the contact it now shows.
        holder.root.setTag(contact);
        holder.nameText.setText(contact.getDisplayName());
        holder.phoneText.setText(contact.getPhoneNumber());
        return convertView;
    }
}
