/*
 * Shows an image as ImageActivity does and adds a highlighted delete action that only reports back
 * to the caller. Tapping delete finishes with RESULT_OK and no data, which leaves any deletion to
 * the activity that started this one through start.
 */
package com.qualeto.android.mimi.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

public class DeletableImageActivity extends ImageActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.deletable_image_activity_actions, menu);

		MenuItem deleteMenuItem = menu.findItem(R.id.action_delete);
		String deleteText = getString(R.string.action_delete);
		int color = getResources().getColor(
				R.color.action_bar_action_enabled_text);
		deleteMenuItem.setTitle(AppUtils.highlightText(deleteText, color));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.action_delete:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		default:
			processed = super.onMenuItemSelected(featureId, item);
			break;
		}
		return processed;
	}
	
	public static void start(Activity activity, String url, String thumbnailUrl) {
		Intent intent = createIntent(activity, DeletableImageActivity.class, url, thumbnailUrl);
		// The caller matches this request code when the result comes back; leaving by back gives
		// the default canceled result instead of RESULT_OK.
		activity.startActivityForResult(intent, 
				53);
	}
}
