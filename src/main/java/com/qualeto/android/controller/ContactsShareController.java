/*
 * Share controller that opens the secret-sharing contact list for the Secret stored by the last
 * share(...) call; that Secret is null when a shorter overload was used.
 */
package com.qualeto.android.controller;

import android.app.Activity;

import com.qualeto.android.controller.activity.ShareSecretContactListActivity;

public class ContactsShareController extends BaseShareOutsideController {

	public ContactsShareController(Activity activity) {
		super(activity);
	}

	@Override
	public void share() {
		ShareSecretContactListActivity.startFrom(activity,secret);
	}

}
