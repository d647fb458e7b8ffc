package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.qualeto.android.mimi.models.entities.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat list of contact search results; subclasses build the rows.
 */
public abstract class BaseSearchContactListAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	private List<Contact> contacts = new ArrayList<Contact>();

	public BaseSearchContactListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts == null ? new ArrayList<Contact>() : contacts;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Contact getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
