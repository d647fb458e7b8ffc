/*
 * Sectioned version of the multi-select contact list: rows toggle membership in a caller-supplied
 * Set, which is changed in place and exposed through getSelected. toggleContact and selectAll both
 * update the set and then redraw. Row taps go through toggleContact before an optional outer
 * listener runs.
 */
package com.qualeto.android.mimi.ui.apdaters.contact;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.models.entities.ContactSectionMap;
import com.qualeto.android.mimi.ui.apdaters.PinnedContactAdapter;
import com.qualeto.android.mimi.ui.widgets.share.ContactViewHolder;

import java.util.List;
import java.util.Set;

public class MultiSelectSectionAdapter extends PinnedContactAdapter {
    private Set<Contact> selected;
    private View.OnClickListener clickListener;

    /**
     * Reads the contact from contact_tag on the tapped view and routes it through toggleContact,
     * so a tap and a direct toggle behave the same.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Contact contact = (Contact) v.getTag(R.id.contact_tag);
            toggleContact(contact);
            if (MultiSelectSectionAdapter.this.clickListener != null)
                MultiSelectSectionAdapter.this.clickListener.onClick(v);
        }
    };

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public MultiSelectSectionAdapter(Context context, ContactSectionMap sections, Set<Contact> selected) {
        super(context, sections);
        this.selected = selected;
    }

    // Selects every contact.
    public void selectAll() {
        // Contacts already selected stay selected. For example, with 3 contacts and 1 selected,
        // afterwards all 3 are selected.
        List<Contact> contacts = getContacts();
        for (int i = 0; i < contacts.size(); i++)
            selected.add(contacts.get(i));
        notifyDataSetChanged();
    }

    public void toggleContact(Contact contact) {
        toggleSelection(contact);
        notifyDataSetChanged();
    }

    /**
     * add fails for a contact already present, which is then removed, so each call flips
     * membership. This method does not redraw; toggleContact does.
     */
    private void toggleSelection(Contact contact) {
        if (!selected.add(contact))
            selected.remove(contact);
    }

    /**
     * Counts the whole caller-supplied set, which can hold contacts not shown in any section.
     */
    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Returns the live set, not a copy, so changes made through it show up on the next redraw.
     */
    public Set<Contact> getSelected() {
        return selected;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.multi_select_contact_list_item, parent, false);
            holder = new ContactViewHolder(convertView);
            convertView.setTag(holder);
            holder.getContainer().setOnClickListener(itemClickListener);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        // The last-row flag is per section. For example, with 2 contacts in a section, position 1
        // is last.
        holder.bind(getContact(section, position),
                selected.contains(getContact(section,position)),
                position == getCountForSection(section) - 1);

        return convertView;
    }
}
