package com.qualeto.android.mimi.ui.activities.circle;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.android.mimi.ui.activities.NavigationActivity;

public class SetOrgActivity extends AbsSearchOrgActivity {

	/**
	 * aboutGuide shows the search as a step of the new-user guide, with a skip action.
	 */
	public static void start(Activity activity, boolean aboutGuide) {
		Intent intent = new Intent(activity, SetOrgActivity.class);
		intent.putExtra("aboutGuide", aboutGuide);
		activity.startActivity(intent);
	}

	/**
	 * Request code 31: once the organization is set, the caller replays callbackIntent.
	 */
	public static void start(Activity activity, Intent callbackIntent) {
		Intent intent = new Intent(activity, SetOrgActivity.class);
		intent.putExtra("callbackIntent", callbackIntent);
		activity.startActivityForResult(intent, 31);
	}

	@Override
	public void onOrgSet() {
		// In the new-user guide the step goes on to the main screen, as its skip does.
		if (getIntent().getBooleanExtra("aboutGuide", false)) {
			NavigationActivity.startWithLoadType(this, 0);
		}
		// The launching intent goes back as the result, carrying callbackIntent.
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}
}
