/*
 * Organization search screen for changing an existing organization, started with request code 43;
 * once an organization is set, it resets the validation flags and returns RESULT_OK.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.app.Activity;
import android.content.Intent;

public class ReselectOrgActivity extends AbsSearchOrgActivity {
	public static void start(Activity activity) {
		Intent intent = new Intent(activity, ReselectOrgActivity.class);
		activity.startActivityForResult(intent, 43);
	}

	@Override
	public void onOrgSet() {

		settingsStore.saveUserValue(false, "organizationValidationNeeded");
		settingsStore.saveUserValue(true, "first_organization_need_validation_reddot");
		setResult(Activity.RESULT_OK);
		finish();
	}
}
