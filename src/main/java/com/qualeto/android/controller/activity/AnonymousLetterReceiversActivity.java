/*
 * Lets the user pick the recipient of an anonymous letter from the contact list and returns that
 * contact to the caller. The contact and search adapters come from the base contact-list hooks.
 * Tapping a row records the contact as recent, sets the result, saves the recents and closes the
 * screen.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;

import com.qualeto.android.controller.adapter.ExtandSearchContactListAdapter;
import com.qualeto.android.controller.adapter.ExtendContactListAdapter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.util.Constants;

import java.util.List;

public class AnonymousLetterReceiversActivity extends BaseContactListActivity {

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_anonymous_letter_receivers;
	}

	@Override
	public ExtendContactListAdapter createContactListAdapter(
			SimpleArrayMap<Integer, String> sectionStartingIndexer,
			List<Contact> contacts, List<Contact> recentContacts) {
		return new ExtendContactListAdapter(this, sectionStartingIndexer, contacts,
				recentContacts);
	}
	
	@Override
	protected ExtandSearchContactListAdapter createSearchListAdapter() {
		return new ExtandSearchContactListAdapter(this);
	}

	/**
	 * Each receiver row's view tag must hold its Contact; the adapter's recent list is updated
	 * before saving, so the pick is persisted with it.
	 */
	public void clickOnReceiver(View v) {
		Contact contact = (Contact) v.getTag();
		adapter.addRecent(contact);
		setResult(RESULT_OK, SendAnonymousLetterActivity
				.createResultIntent(contact));
		saveRecentContacts();
		finish();
	}

	/**
	 * The caller receives the contact in onActivityResult under the
	 * ANONYMOUS_LETTER_RECEIVERS_ACTIVITY request code.
	 */
	public static void startFrom(Activity activity) {
		activity.startActivityForResult(new Intent(activity,
				AnonymousLetterReceiversActivity.class), Constants.RequestCode.ANONYMOUS_LETTER_RECEIVERS_ACTIVITY);
	}

}
