/*
 * Abstract list adapter that holds Contact items by position and leaves the row views to
 * subclasses through the shared inflater. setContacts swaps the backing list and refreshes the
 * view.
 */
package com.qualeto.android.mimi.ui.apdaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.qualeto.android.mimi.models.entities.Contact;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactListAdapter extends BaseAdapter {

    protected LayoutInflater inflater;

    private List<Contact> contacts;



    public ContactListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        contacts = new ArrayList<Contact>();
    }


    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }


    public Contact getContact(int position) {
        return contacts.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }



    /**
     * Keeps the given list itself and redraws; the list must not be null, since getCount calls
     * size on it.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }


}
