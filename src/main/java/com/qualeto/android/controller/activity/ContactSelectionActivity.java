/*
 * Contact list screen where the user ticks contacts and then moves on to SMS editing with their
 * phone numbers. One selectedContacts set is handed to both adapters when they are built. After
 * each change the adapters are told to redraw, and the select-all box and count label are kept in
 * step. When the base class delivers a new contact list, the selection is rebuilt: empty, or every
 * contact if select-all is on. Select-all starts from app config. clickOnNextStep serialises the
 * selected phone numbers to JSON, passes them through Utils.encrypt and starts SmsEditActivity.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.controller.adapter.ContactListAdapter;
import com.qualeto.android.controller.adapter.SearchContactAdapter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class ContactSelectionActivity extends BaseContactListActivity {
	private static final Logger logger = LoggerFactory.getLogger(ContactSelectionActivity.class);
	
	private Set<Contact> selectedContacts;
	@InjectView(R.id.select_all)
	private CheckBox selectAll;
	@InjectView(R.id.num_selected_contacts)
	private TextView numSelectedView;
	
	@Inject
	private JacksonMapper jacksonMapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must exist before updateSelectedCount and before any adapter is created with it.
		selectedContacts = new HashSet<Contact>();
		
		selectAll.setChecked(AppConfigManager.getInstance(this).getConfigModule().isAllContactsInvitationEnabled());
		updateSelectedCount();
	}
	
	private void updateSelectedCount() {
		numSelectedView.setText(getString(R.string.select_num, selectedContacts.size()));
	}
	
	public void clickOnContactSelection(View view) {
		Contact contact = (Contact)view.getTag();
		// add returns false for a contact already selected, so a second tap removes it and each
		// tap toggles.
		if (!selectedContacts.add(contact)) {
			selectedContacts.remove(contact);
		}
		
		if (searchListView != null && searchListView.getVisibility() == View.VISIBLE) {
			searchListAdapter.notifyDataSetChanged();
		}
		
		adapter.notifyDataSetChanged();

		updateSelectedCount();
		
		// Select-all shows ticked only when every listed contact is selected, for example 10 of
		// 10.
		selectAll.setChecked(selectedContacts.size() == adapter.getContacts().size());
	}
	
	public void clickOnSelectAll(View view) {
		// A tap on the row rather than the box flips the box by hand; a CheckBox click has already
		// toggled itself.
		if (!(view instanceof CheckBox)) {
			selectAll.setChecked(!selectAll.isChecked());
		}
		
		// With no adapter yet, the change is reverted, so the box never shows a state with no list
		// behind it.
		if (adapter == null) {
			selectAll.toggle();
		} else {
			if (selectAll.isChecked()) {
				selectedContacts.addAll(adapter.getContacts());
			} else {
				selectedContacts.clear();
			}
			if (searchListView != null && searchListView.getVisibility() == View.VISIBLE) {
				searchListAdapter.notifyDataSetChanged();
			}
			adapter.notifyDataSetChanged();
			updateSelectedCount();
		}
	}
	
	public void clickOnNextStep(View view) {
		List<String> phoneNumbers = new ArrayList<String>();
		
		for (Contact contact : selectedContacts) {
			phoneNumbers.add(contact.getPhoneNumber());
		}
		
		// An empty selection shows a toast instead of moving on.
		if (phoneNumbers.isEmpty()) {
			this.contextToast.show(R.string.toast_none_selection, Toast.LENGTH_SHORT);
		} else {
			try {
				SmsEditActivity.startFrom(this, Utils.encrypt(jacksonMapper.toJson(phoneNumbers), (byte) 1));
			} catch (JacksonMapper.JacksonException e) {
				// A JSON failure is logged and the user sees a failure toast; the screen stays
				// open.
				logger.error(e.toString(), e);
				this.contextToast.show(R.string.toast_select_contact_failed, Toast.LENGTH_SHORT);
			}
		}
	}
	
	@Override
	protected void updateContactsList(SimpleArrayMap<Integer, String> sectionStartingIndexer, List<Contact> contacts,
			List<Contact> recentContacts) {
		// The selection is reset before super runs, so adapters built there see the new selection.
		selectedContacts.clear();
		if (selectAll.isChecked()) {
			selectedContacts.addAll(contacts);
		}
		updateSelectedCount();
		super.updateContactsList(sectionStartingIndexer, contacts, recentContacts);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_contact_selection;
	}

	@Override
	protected SearchContactAdapter createSearchListAdapter() {
		return new SearchContactAdapter(this, selectedContacts);
	}

	@Override
	public ContactListAdapter createContactListAdapter(SimpleArrayMap<Integer, String> sectionStartingIndexer,
			List<Contact> contacts, List<Contact> recentContacts) {
		return new ContactListAdapter(this, sectionStartingIndexer, contacts, recentContacts, selectedContacts);
	}
}
