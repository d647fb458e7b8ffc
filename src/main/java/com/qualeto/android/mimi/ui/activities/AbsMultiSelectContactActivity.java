package com.qualeto.android.mimi.ui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.models.entities.ContactSectionMap;
import com.qualeto.android.mimi.ui.apdaters.ContactListAdapter;
import com.qualeto.android.mimi.ui.apdaters.PinnedContactAdapter;
import com.qualeto.android.mimi.ui.apdaters.contact.MultiSelectAdapter;
import com.qualeto.android.mimi.ui.apdaters.contact.MultiSelectSectionAdapter;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contact list where several contacts are checked and then confirmed with the next-step button.
 * The list and the search results share one selection.
 */
public abstract class AbsMultiSelectContactActivity extends BaseContactListActivity {

	protected Button nextStepButton;
	protected MultiSelectSectionAdapter contactAdapter;
	private Set<Contact> selected = new HashSet<Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nextStepButton = (Button) findViewById(R.id.next_step);
		setupHeader((ViewGroup) findViewById(R.id.header));
	}

	public abstract void setupHeader(ViewGroup header);

	/**
	 * Whether the action bar offers "select all".
	 */
	protected abstract boolean isSelectAllEnabled();

	public abstract void clickOnNextStep(View v);

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_contact_selection;
	}

	@Override
	protected PinnedContactAdapter createSectionAdapter(ContactSectionMap alphabetContacts) {
		contactAdapter = new MultiSelectSectionAdapter(this, alphabetContacts, selected);
		return contactAdapter;
	}

	@Override
	protected ContactListAdapter createContactAdapter() {
		return new MultiSelectAdapter(this, selected);
	}

	@Override
	protected String getErrorMessage() {
		return getString(R.string.toast_no_contacts);
	}

	/**
	 * The confirmed contacts are put first among the recent contacts.
	 */
	protected void saveSelection(List<Contact> contacts) {
		for (Contact contact : contacts) {
			contactAdapter.addRecentContact(contact);
		}
	}

	protected void onSelectionConfirmed() {
		saveRecentContacts();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isSelectAllEnabled()) {
			addActionItem(new ActionMenuItem("selectAll", getString(R.string.select_all)));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemSelected(ActionMenuItem item) {
		if ("selectAll".equals(item.getKey()) && contactAdapter != null) {
			contactAdapter.selectAll();
		}
	}
}
