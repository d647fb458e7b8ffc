/*
 * Feeds a sectioned list with pinned headers from one ordered contacts list and an optional
 * recent-contacts list. sectionStartingIndexer maps the flat index where each section starts to
 * that section's header text. When recentContacts is non-empty it becomes section 0 and every
 * indexer section moves down by one, so item lookup, counts, headers and starting positions all
 * subtract one in that case. Subclasses supply the row views.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;

import java.util.List;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public abstract class BaseContactListAdapter extends SectionedBaseAdapter {
    // List that holds the sections
    protected SimpleArrayMap<Integer, String> sectionStartingIndexer;
    private static final int RECENT_CONTACT_MAX_COUNT = 7;
    protected List<Contact> contacts;
    private List<Contact> recentContacts;
    protected LayoutInflater inflater;

    public BaseContactListAdapter(Context context, SimpleArrayMap<Integer, String> sectionStartingIndexer, List<Contact> contacts, List<Contact> recentContacts) {
        this.sectionStartingIndexer = sectionStartingIndexer;
        this.contacts = contacts;
        this.recentContacts = recentContacts;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Contact getItem(int section, int position) {

        if (recentContacts.isEmpty()) {
            // Example with no recents and indexer {0:"A", 5:"B"}: section 1, position 2 reads
            // contacts.get(5 + 2), index 7. Section 0 uses the position alone, which holds while
            // the first key is 0.
            return section == 0 ? contacts.get(position) : contacts.get(sectionStartingIndexer.keyAt(section) + position);
        } else {
            // With recents, section 0 reads the recent list, section 1 reads from the start of
            // contacts, and section n uses key n - 1 as its offset.
            return section == 0 ? recentContacts.get(position) : section == 1 ? contacts.get(position) : contacts.get(sectionStartingIndexer.keyAt(section - 1)
                    + position);
        }
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        // One section per indexer entry, plus one when there are recent contacts.
        return sectionStartingIndexer.size() + (recentContacts.isEmpty() ? 0 : 1);
    }

    @Override
    public int getCountForSection(int section) {
        int sectionCount = getSectionCount();
        if (recentContacts.isEmpty()) {
            // Example with 12 contacts, keys {0, 5, 9} and no recents: section 0 has keyAt(1) = 5,
            // section 1 has 9 - 5 = 4, and the last section has 12 - 9 = 3, 12 in all. A single
            // section takes the whole list.
            return section == sectionCount - 1 && section != 0 ? contacts.size() - sectionStartingIndexer.keyAt(section) : sectionCount == 1 ? contacts.size()
                    : section == 0 ? sectionStartingIndexer.keyAt(1) : sectionStartingIndexer.keyAt(section + 1) - sectionStartingIndexer.keyAt(section);
        } else {
            // Example with the same keys and 3 recents: section 0 has 3, section 1 has 5 - 0 = 5,
            // section 2 has 9 - 5 = 4, and section 3, the last, has 12 - 9 = 3.
            return section == sectionCount - 1 && section != 0 ? contacts.size() - sectionStartingIndexer.keyAt(section - 1) : section != 0 && sectionCount != 1 ? sectionStartingIndexer.keyAt(section) - sectionStartingIndexer.keyAt(section - 1) : recentContacts.size();
        }
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // Header views are reused; the header layout's root must be a TextView because of the cast
        // below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pinned_header_list_view_section_header_item, parent, false);
        }
        ((TextView) convertView).setText(section == 0 && !recentContacts.isEmpty() ? "最近联系人" : getHeaderName(section));

        return convertView;

    }

    private String getHeaderName(int section) {
        return recentContacts.isEmpty() ? sectionStartingIndexer.valueAt(section) : sectionStartingIndexer.valueAt(section - 1);
    }

    public void setContacts(List<Contact> contacts, List<Contact> recentContacts) {
        this.contacts = contacts;
        this.recentContacts = recentContacts;
        notifyDataSetChanged();
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public int getStartingPositionOfSection(int section) {
        // Flat contacts index where a section starts; with recents, section 0 gives 0 and section
        // n gives key n - 1.
        return recentContacts.isEmpty() ? sectionStartingIndexer.keyAt(section) : section == 0 ? 0 : sectionStartingIndexer.keyAt(section - 1);
    }

    public List<Contact> getRecentContacts() {
        return recentContacts;
    }

    /**
     * Moves an existing contact to the front, or adds a new one at the front. Once the list holds
     * 7, the last entry is dropped first, so a list of 7 or fewer stays at 7 or fewer. Matching
     * uses Contact equality, and the list is not refreshed here.
     */
    public void addRecent(Contact contact) {
        // 如果已经存在，将该contact重新排列至首位
        if (recentContacts.contains(contact)) {
            recentContacts.remove(contact);
        }

        if (recentContacts.size() == RECENT_CONTACT_MAX_COUNT) {
            recentContacts.remove(RECENT_CONTACT_MAX_COUNT - 1);
        }

        recentContacts.add(0, contact);
    }

}
