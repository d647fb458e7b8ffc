/*
 * Abstract sectioned contact adapter for a pinned-header list. Every section count, contact and
 * header text is read from a ContactSectionMap, and subclasses draw the contact rows. Recent
 * contacts are added to the map through this adapter, and each add refreshes the list.
 */
package com.qualeto.android.mimi.ui.apdaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.models.entities.ContactSectionMap;

import java.util.List;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public abstract class PinnedContactAdapter extends SectionedBaseAdapter {

    protected LayoutInflater inflater;
    private ContactSectionMap sectionMap;

    public PinnedContactAdapter(Context context, ContactSectionMap  sectionMap) {
        this.sectionMap = sectionMap;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getSectionCount() {
        return sectionMap.count();
    }

    @Override
    public int getCountForSection(int section) {
        return sectionMap.count(section);
    }

    @Override
    public Object getItem(int section, int position) {
        return getContact(section, position);
    }
    public Contact getContact(int section, int position) {
        // The section data is cast entry by entry to Contact, so an entry of any other type throws
        // ClassCastException.
        return (Contact) sectionMap.getData(section).get(position);
    }

    /**
     * Only replaces the map; no refresh is triggered here.
     */
    public void setSectionMap(ContactSectionMap sectionMap) {
        this.sectionMap = sectionMap;
    }

    public List<Contact> getContacts() {
        return sectionMap.getContacts();
    }

    public List<Contact> getRecentContacts() {
        return sectionMap.getRecentContacts();
    }

    public void addRecentContacts(List<Contact> recentContacts) {
        // The refresh happens once after the loop, so a batch causes a single redraw.
        for(Contact contact : recentContacts) {
            sectionMap.addRecentContact(contact);
        }

        notifyDataSetChanged();
    }

    public void addRecentContact(Contact contact) {
        sectionMap.addRecentContact(contact);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The header layout's root must be a TextView, because the cast below relies on it.
            convertView = inflater.inflate(R.layout.pinned_header_list_view_section_header_item, parent, false);
        }

        //set header item
        ((TextView) convertView).setText(sectionMap.getHeader(section));

        return convertView;

    }


    /**
     * Delegates to the section map to turn a header index into a section number.
     */
    public int getSectionForHeaderIndex(int index) {
        return sectionMap.getSectionForHeaderIndexer(index);
    }

}
