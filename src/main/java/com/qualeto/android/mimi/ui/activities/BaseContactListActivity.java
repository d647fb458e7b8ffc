package com.qualeto.android.mimi.ui.activities;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.models.entities.ContactSectionMap;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.ui.apdaters.ContactListAdapter;
import com.qualeto.android.mimi.ui.apdaters.PinnedContactAdapter;
import com.qualeto.android.mimi.ui.widgets.MimiSearchView;
import com.qualeto.android.mimi.ui.widgets.QuickSelectionBar;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the phone's contacts in sections, most recently picked first, with a quick selection bar
 * and a search in the action bar. The layout must hold list_view, quick_selection_bar and stub
 * (the search result list).
 */
public abstract class BaseContactListActivity extends BaseMimiActivity {

	private static final Logger logger = LoggerFactory.getLogger(BaseContactListActivity.class);

	private static final String FILENAME_RECENT_CONTACTS = "recent_contacts";

	protected PinnedContactAdapter sectionAdapter;
	protected ContactListAdapter searchAdapter;
	private ListView listView;
	private QuickSelectionBar quickSelectionBar;
	private ListView searchListView;
	private List<Contact> contacts;

	protected abstract int getLayoutResId();

	protected abstract PinnedContactAdapter createSectionAdapter(ContactSectionMap alphabetContacts);

	protected abstract ContactListAdapter createContactAdapter();

	protected abstract String getErrorMessage();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());
		listView = (ListView) findViewById(R.id.list_view);
		quickSelectionBar = (QuickSelectionBar) findViewById(R.id.quick_selection_bar);
		quickSelectionBar.setOnItemSelectedListener(new QuickSelectionBar.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				if (sectionAdapter != null) {
					listView.setSelection(sectionAdapter.getSectionForHeaderIndex(index));
				}
			}
		});
		loadContacts();
	}

	private void loadContacts() {
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				final List<Contact> loaded = readContacts();
				final List<Contact> recent = readRecentContacts();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						if (AppUtils.isCollectionEmpty(loaded)) {
							showNoContacts();
						} else {
							showContacts(loaded, recent);
						}
					}
				});
			}
		});
	}

	private void showContacts(List<Contact> loaded, List<Contact> recent) {
		contacts = loaded;
		ContactSectionMap sectionMap = new ContactSectionMap(loaded, recent).update();
		sectionAdapter = createSectionAdapter(sectionMap);
		listView.setAdapter(sectionAdapter);
		quickSelectionBar.setIndexer(sectionMap.getHeadersIndexer());
	}

	/**
	 * Every phone number of a contact is one entry; equal entries collapse. A missing contacts
	 * permission gives an empty list.
	 */
	private List<Contact> readContacts() {
		Set<Contact> contactSet = new HashSet<Contact>();
		ContentResolver cr = getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String phone = cursor.getString(2);
				if (phone != null) {
					contactSet.add(new Contact(cursor.getString(0), cursor.getString(1), phone));
				}
			}
		} catch (SecurityException e) {
			logger.warn("Read contacts denied: " + e.getMessage());
		} finally {
			AppUtils.closeCursor(cursor);
		}
		List<Contact> list = new ArrayList<Contact>(contactSet);
		Collections.sort(list);
		return list;
	}

	private List<Contact> readRecentContacts() {
		try {
			List<Contact> recent = appContainer.getFileCache().read(FILENAME_RECENT_CONTACTS, new TypeReference<ArrayList<Contact>>() {
			});
			if (recent != null) {
				return recent;
			}
		} catch (Exception e) {
			logger.warn(FILENAME_RECENT_CONTACTS + " file is broken.", e);
		}
		return new ArrayList<Contact>();
	}

	/**
	 * Written on a worker thread; a failure is only logged.
	 */
	protected void saveRecentContacts() {
		if (sectionAdapter == null) {
			return;
		}
		final List<Contact> recent = new ArrayList<Contact>(sectionAdapter.getRecentContacts());
		final FileCache fileCache = appContainer.getFileCache();
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					fileCache.writeObject(FILENAME_RECENT_CONTACTS, recent);
				} catch (Exception e) {
					logger.error(e.toString(), e);
				}
			}
		});
	}

	private void showNoContacts() {
		ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
		builder.setMessage(getErrorMessage());
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	private MimiSearchView.SearchListener searchListener = new MimiSearchView.SearchListener() {
		@Override
		public void onSearch(String query) {
		}

		@Override
		public void onQueryChanged(String query) {
			if (contacts == null) {
				return;
			}
			if (searchListView == null) {
				searchListView = (ListView) ((ViewStub) findViewById(R.id.stub)).inflate();
				searchAdapter = createContactAdapter();
				searchListView.setAdapter(searchAdapter);
			}
			// Case-sensitive prefix match on the display name.
			List<Contact> results = new ArrayList<Contact>();
			for (Contact contact : contacts) {
				if (contact.getDisplayName() != null && contact.getDisplayName().startsWith(query)) {
					results.add(contact);
				}
			}
			searchAdapter.setContacts(results);
			AppUtils.setVisibilityIfChanged(searchListView, View.VISIBLE);
		}

		@Override
		public void onHide() {
			AppUtils.setVisibilityIfChanged(searchListView, View.INVISIBLE);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setSearchAction(getString(R.string.search_contact), searchListener);
		return super.onCreateOptionsMenu(menu);
	}
}
