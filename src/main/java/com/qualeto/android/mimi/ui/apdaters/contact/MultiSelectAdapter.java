/*
 * Shows a flat contact list in which tapping a row toggles that contact in a Set supplied by the
 * caller. The adapter keeps that Set and changes it in place. After each toggle the list redraws
 * and an optional outer click listener is called, so that listener sees the updated set.
 */
package com.qualeto.android.mimi.ui.apdaters.contact;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.ui.apdaters.ContactListAdapter;
import com.qualeto.android.mimi.ui.widgets.share.ContactViewHolder;

import java.util.Set;

public class MultiSelectAdapter extends ContactListAdapter {
    private Set<Contact> selected;
    private View.OnClickListener clickListener;

    /**
     * Shared by all rows. It reads the tapped Contact from the contact_tag key on the clicked
     * view.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Contact contact = (Contact) v.getTag(R.id.contact_tag);

            // Set.add returns false when the contact is already present, and the contact is then
            // removed, so each tap flips membership. For example, tapping a selected contact
            // deselects it.
            if (!selected.add(contact))
                selected.remove(contact);

            // The adapter is notified here, so each row's checked state is redrawn.
            MultiSelectAdapter.this.notifyDataSetChanged();
            // Runs after the toggle, so the outer listener observes the new selection.
            if (MultiSelectAdapter.this.clickListener != null)
                MultiSelectAdapter.this.clickListener.onClick(v);
        }
    };

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public MultiSelectAdapter(Context context, Set<Contact> selected) {
        super(context);
        this.selected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.multi_select_contact_list_item, parent, false);
            holder = new ContactViewHolder(convertView);
            holder.getContainer().setOnClickListener(itemClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        // Passes whether the contact is selected and whether this is the last row. For example,
        // with 5 contacts only position 4 is last.
        holder.bind(getContact(position),
                selected.contains(getContact(position)),
                position == getCount() - 1);

        return convertView;
    }
}
