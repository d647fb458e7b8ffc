/*
 * Renders a flat contact list, showing each contact's display name and phone number in an
 * invite-style row. The inflater and contact lookup come from ContactListAdapter.
 */
package com.qualeto.android.mimi.ui.apdaters.contact;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.ui.apdaters.ContactListAdapter;
import com.qualeto.android.mimi.ui.widgets.share.InviteViewHolder;

public class ContactAdapter extends ContactListAdapter {
    public ContactAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InviteViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.anonymous_letter_receiver_item, parent, false);
            holder = new InviteViewHolder(convertView);
            // The holder goes under holder_tag so the row's plain tag stays free.
            convertView.setTag(R.id.holder_tag, holder);
        } else {
            holder = (InviteViewHolder) convertView.getTag(R.id.holder_tag);
        }
        Contact contact = getContact(position);
        // The row's root view carries the bound contact. It is replaced on every bind, so a
        // recycled row never points at an earlier contact.
        holder.root.setTag(contact);
        holder.nameText.setText(contact.getDisplayName());
        holder.phoneText.setText(contact.getPhoneNumber());
        return convertView;
    }
}
