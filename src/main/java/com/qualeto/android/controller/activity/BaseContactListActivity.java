/*
 * Base screen for choosing from the phone's contacts; subclasses supply the layout, the main list
 * adapter and the search adapter. onCreate starts ReadContactsTask, which first shows cached
 * sorted and recent contacts from private files, then queries the contacts provider and shows the
 * fresh result. It also caches that result, or offers a repair dialog when nothing was found.
 * updateContactsList creates or refreshes the adapter and feeds the quick selection bar its
 * section index. The search action lazily inflates a second list and filters it by display-name
 * prefix, while saveRecentContacts writes the adapter's recent contacts back to a private file.
 */
package com.qualeto.android.controller.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.util.SimpleArrayMap;
import android.util.SparseArray;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.adapter.BaseContactListAdapter;
import com.qualeto.android.controller.adapter.BaseSearchContactListAdapter;
import com.qualeto.android.controller.task.BaseAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.android.mimi.ui.widgets.QuickSelectionBar;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.inject.InjectView;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public abstract class BaseContactListActivity extends TrackedRoboActivity {

	private static final Logger logger = LoggerFactory.getLogger(BaseContactListActivity.class);

	@Inject
	protected ContextToast contextToast;

	@Inject
	private DisplayMetrics displayMetrics;
	
	@Inject
	private FileHelper fileHelper;

	@InjectView(R.id.list_view)
	private PinnedHeaderListView listView;

	@InjectView(R.id.quick_selection_bar)
	private QuickSelectionBar quickSelectionBar;

	/**
	 * Stays null until search is first expanded, because it is inflated from a ViewStub on demand.
	 */
	protected ListView searchListView;
	
	/**
	 * Null until the first contact list is delivered; the search listeners check it so search is
	 * unavailable before contacts load.
	 */
	protected BaseContactListAdapter adapter;

	protected BaseSearchContactListAdapter searchListAdapter;
	
	private ReadContactsTask readContactsTask;
	
	/**
	 * Shared by the task, which reads this file, and by saveRecentContacts, which writes it.
	 */
	private static final String FILENAME_RECENT_CONTACTS = "recent_contacts";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResourceId());

		quickSelectionBar.setOnItemSelectedListener(new QuickSelectionBar.OnItemSelectedListener() {

			@Override
			public void onItemSelected(int position) {
				// Position 0 jumps to the top; otherwise the section start is offset by the
				// position, e.g. a section starting at item 20 with position 3 selects row 23.
				if (position == 0) {
					listView.setSelection(0);
				} else {
					listView.setSelection(adapter.getStartingPositionOfSection(position) + position);
				}
			}
		});

		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// The bar is shown when the list's bottom edge moves down and hidden when it moves
				// up; an unchanged bottom leaves it as it was.
				if (bottom > oldBottom) {
					Utils.setVisibility(quickSelectionBar, View.VISIBLE);
				} else if (bottom < oldBottom) {
					Utils.setVisibility(quickSelectionBar, View.INVISIBLE);
				}
			}
		});

		// The task registers itself for the destroy event in its constructor, so it must be
		// created on this activity.
		readContactsTask = new ReadContactsTask(BaseContactListActivity.this);

		readContactsTask.execute();
	}

	/**
	 * A ViewStub can be inflated only once, which is why callers guard this with a null check on
	 * searchListView.
	 */
	private void initSearchListView() {
		searchListView = (ListView) ((ViewStub) findViewById(R.id.stub)).inflate();

		searchListAdapter = createSearchListAdapter();
		searchListView.setAdapter(searchListAdapter);
	}

	protected abstract BaseSearchContactListAdapter createSearchListAdapter();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_list_activity_actions, menu);

		MenuItem searchItem = menu.findItem(R.id.search);

		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				boolean retVal = false;
				// Returning false refuses to expand the search view while no contacts are loaded.
				if (adapter != null) {
					if (searchListView == null) {
						initSearchListView();
					}
					Utils.setVisibility(searchListView, View.VISIBLE);
					// Seeds the search list with every contact, so an empty query shows them all.
					searchListAdapter.setContacts(adapter.getContacts());
					retVal = true;
				}
				return retVal;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				Utils.setVisibility(searchListView, View.INVISIBLE);
				return true;
			}
		});

		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint(getText(R.string.search_contact));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String newText) {
				// Submitting does nothing extra; filtering already happens on each text change.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if (adapter != null) {
					List<Contact> searchResults = new ArrayList<Contact>();
					for (Contact c : adapter.getContacts()) {
						// Case-sensitive prefix match, e.g. "An" matches "Anna" but not "anna"; an
						// empty query matches everyone.
						if (c.getDisplayName().startsWith(newText)) {
							searchResults.add(c);
						}
					}
					searchListAdapter.setContacts(searchResults);
				}
				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (readContactsTask != null) {
			readContactsTask.cancel();
		}
		super.onDestroy();
	}

	protected abstract int getLayoutResourceId();

	/**
	 * The first call builds the adapter with the indexer; later calls pass only the contacts to
	 * the adapter. The indexer is copied into a SparseArray in both cases for the quick selection
	 * bar.
	 */
	protected void updateContactsList(SimpleArrayMap<Integer, String> sectionStartingIndexer, List<Contact> contacts, List<Contact> recentContacts) {
		if (adapter == null) {
			adapter = createContactListAdapter(sectionStartingIndexer, contacts, recentContacts);
			listView.setAdapter(adapter);
		} else {
			adapter.setContacts(contacts, recentContacts);
		}
		SparseArray<String> indexer = new SparseArray<String>();
		for (int i = 0; i < sectionStartingIndexer.size(); i++) {
			indexer.put(sectionStartingIndexer.keyAt(i), sectionStartingIndexer.valueAt(i));
		}
		quickSelectionBar.setIndexer(indexer);
	}

	protected abstract BaseContactListAdapter createContactListAdapter(SimpleArrayMap<Integer, String> sectionStartingIndexer, List<Contact> contacts, List<Contact> recentContacts);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads contacts after the web view started from the no-contacts dialog returns
		// RESULT_OK.
		if (requestCode == Constants.RequestCode.WEB_VIEW_ACTIVITY && resultCode == RESULT_OK) {
			readContactsTask.execute();
		}
	}

	/**
	 * Reads contacts in the background and posts results to the UI through its handler; it also
	 * listens for the activity's destroy event so it can stop itself.
	 */
	private class ReadContactsTask extends BaseAsyncTask<List<Contact>> implements EventListener<OnDestroyEvent> {

		private static final String FILENAME_SORTED_CONTACTS = "sorted_contacts";
		
		private SimpleArrayMap<Integer, String> sectionStartingIndexer;

		private LoadingDialog progressDialog;
		
		/**
		 * Keeps the generic element type so Jackson can deserialize the cached files into Contact
		 * objects.
		 */
		private TypeReference<ArrayList<Contact>> typeRef = new TypeReference<ArrayList<Contact>>(){};

		protected ReadContactsTask(Context context) {
			// The handler is created in the constructor, which runs in onCreate, so posted
			// runnables execute on the main thread.
			super(context, new Handler());
			progressDialog = new LoadingDialog(context);
			// Dismissing the loading dialog, for example with back, cancels the read.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel();
				}
			});
			BaseContactListActivity.this.eventManager.registerObserver(OnDestroyEvent.class, this);
		}

		@Override
		protected void onPreExecute() throws Exception {
			progressDialog.show();
		}

		@Override
		protected void onFinally() throws RuntimeException {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onEvent(OnDestroyEvent e) {
			// Dismisses the dialog before the activity window goes away, then cancels the read,
			// logging only when the cancel succeeded.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (cancel()) {
				logger.debug("Killed background thread " + this);
			}
		}

		@Override
		public List<Contact> call() throws Exception {
			final List<Contact> recentContacts = new ArrayList<Contact>();
			try {
				// The cache is shown before the slower provider query so the list fills quickly.
				// If the sorted file is broken, the recent file is not read either and
				// recentContacts stays empty.
				final List<Contact> sortedContacts = fileHelper.readPrivate(FILENAME_SORTED_CONTACTS, typeRef);
				recentContacts.addAll(fileHelper.readPrivate(FILENAME_RECENT_CONTACTS, typeRef));
				if (!sortedContacts.isEmpty()) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							buildSectionStartingIndexer(sortedContacts);
							updateContactsList(sectionStartingIndexer, sortedContacts, recentContacts);
						}
					});
				}
			} catch (JacksonMapper.JacksonException e) {
				logger.warn(FILENAME_SORTED_CONTACTS + " file is broken.");
			}
			ContentResolver cr = context.getContentResolver();
			Set<Contact> contactsSet = new HashSet<Contact>();
			Cursor contactCursor = null;
			try {
				// Only contacts flagged as having a phone number are listed, and each one then
				// needs a second query to fetch its numbers.
				contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
						new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
						ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null, null);
				if (contactCursor != null) {
					while (contactCursor.moveToNext()) {
						String id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
						if (id != null) {
							String name = contactCursor.getString(contactCursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							Cursor cur = null;
							try {
								cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
			                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
			                            new String[] { id }, null);
			
								if (cur != null) {
									while (cur.moveToNext()) {
										String phone = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
										if (phone != null) {
											// One entry per number, so a contact with two numbers
											// appears twice; the set drops exact repeats according
											// to Contact's equality.
											contactsSet.add(new Contact(null, name, phone));
										}
			                        }
								}
							} finally {
			                    if (cur != null) {
			                        cur.close();
			                    }
			                }
						}
					}
				}
			} catch (SecurityException e) {
				String msg = e.getMessage();
				// A missing READ_CONTACTS permission is logged and treated as an empty read, which
				// leads to the no-contacts dialog; any other SecurityException is rethrown.
				if (msg != null && msg.contains("android.permission.READ_CONTACTS")) {
					logger.warn("Read contact denied for insufficient permission: " + msg);
				} else {
					throw e;
				}
			} finally {
				if (contactCursor != null) {
					contactCursor.close();
				}
			}
			List<Contact> list;
			// An empty read returns null, leaves the cache file untouched and shows the
			// no-contacts dialog.
			if (contactsSet.isEmpty()) {
				list = null;
			} else {
				list = new ArrayList<Contact>(contactsSet);
				// Orders by Contact's natural ordering, which the section index below assumes is
				// grouped by first letter.
				Collections.sort(list);
				fileHelper.writePrivate(FILENAME_SORTED_CONTACTS, list);
			}
			final List<Contact> l = list;
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Runs on the main thread and replaces anything shown from the cache.
					if (Utils.isEmpty(l)) {
						showNoContacts();
					} else {
						buildSectionStartingIndexer(l);
						updateContactsList(sectionStartingIndexer, l, recentContacts);
					}
				}
			});
			return list;
		}

		// Maps the first list position of each letter A-Z to that letter; a non-letter first entry gets "#".
		private void buildSectionStartingIndexer(List<Contact> list) {
			if (sectionStartingIndexer == null) {
				sectionStartingIndexer = new SimpleArrayMap<Integer, String>();
			} else {
				sectionStartingIndexer.clear();
			}
			int size = list.size();
			for (int i = 0; i < size; ++i) {
				Contact contact = list.get(i);
				String sortKey = contact.getSortKey();
				// Requires a non-empty sort key. For keys "#1", "Amy", "Anna", "Bob", the index is
				// {-1:"#", 1:"A", 3:"B"}; non-letters after index 0 get no entry.
				final String firstLetter = sortKey.substring(0, 1).toUpperCase();
				final char firstChar = firstLetter.charAt(0);
				if (firstChar >= 'A' && firstChar <= 'Z') {
					if (!sectionStartingIndexer.containsValue(firstLetter)) {
						sectionStartingIndexer.put(i, firstLetter);
					}
				} else if (i == 0) {
					sectionStartingIndexer.put(-1, "#");
				}
			}
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			showNoContacts();
			BaseContactListActivity.this.contextToast.show(R.string.toast_select_contact_failed, Toast.LENGTH_SHORT);
		}

		/**
		 * The dialog is not cancelable: the negative button finishes the activity, and the
		 * positive one opens the contacts help page for a result, which onActivityResult answers
		 * by reloading.
		 */
		private void showNoContacts() {
			AlertDialogBuilder builder = new AlertDialogBuilder(context, BaseContactListActivity.this.displayMetrics,
					BaseContactListActivity.this.eventManager);
			builder.setMessage(R.string.toast_no_contacts)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							BaseContactListActivity.this.finish();
						}
					})
					.setPositiveButton(R.string.repair_permission_denied, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							WebViewActivity.startForResultWithPath(BaseContactListActivity.this, "contacts");
						}
					});
			builder.setCancelable(false);
			builder.show();
		}
	}

	/**
	 * Writes on a new thread and reads adapter.getRecentContacts() when that thread runs, so
	 * adapter must already exist; write failures are only logged.
	 */
	protected void saveRecentContacts() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					fileHelper.writePrivate(FILENAME_RECENT_CONTACTS, adapter.getRecentContacts());
				} catch (IOException e) {
					logger.error(e.toString(), e);
				}
			}
		}).start();
		
	}
}
