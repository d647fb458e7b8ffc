/*
 * Share controller whose share() only opens ContactSelectionActivity; it does not read the type,
 * URL or content the base class stored.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.android.controller.activity.ContactSelectionActivity;

public class AnonymousShareController extends BaseShareOutsideController {

	public AnonymousShareController(Activity activity) {
		super(activity);
	}

	@Override
	public void share() {
		activity.startActivity(new Intent(activity,ContactSelectionActivity.class));
	}

}
