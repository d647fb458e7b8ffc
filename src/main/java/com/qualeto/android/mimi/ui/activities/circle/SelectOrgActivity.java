/*
 * Organization search screen for choosing an organization, started with request code 32; once one
 * is set, it returns RESULT_OK with its own launching intent.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.app.Activity;
import android.content.Intent;

public class SelectOrgActivity extends AbsSearchOrgActivity {

	public static void start(Activity activity) {
		Intent intent = new Intent(activity, SelectOrgActivity.class);
		activity.startActivityForResult(intent, 32);
	}

	@Override
	public void onOrgSet() {
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}
}
