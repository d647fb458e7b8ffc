package com.qualeto.android.controller.activity;

import android.view.Menu;
import android.view.MenuItem;

import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

/**
 * Base for older screens with a save action in the action bar, hidden and disabled until the
 * screen shows it; subclasses handle onSaveItemSelected and may change the label via getActionText.
 */
public abstract class BaseSaveActionActivity extends TrackedRoboFragmentActivity {
	private boolean saveActionVisible;
	private boolean saveActionEnabled;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (saveActionVisible) {
			getMenuInflater().inflate(R.menu.save_actions, menu);
			MenuItem saveMenuItem = menu.findItem(R.id.action_save);
			int color = getResources().getColor(saveActionEnabled ? R.color.action_bar_action_enabled_text : R.color.action_bar_action_disabled_text);
			saveMenuItem.setTitle(Utils.getColorString(getActionText(), color));
			saveMenuItem.setEnabled(saveActionEnabled);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			onSaveItemSelected();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	public String getActionText() {
		return getString(R.string.action_save);
	}

	public void setSaveActionVisibility(boolean visible) {
		saveActionVisible = visible;
		invalidateOptionsMenu();
	}

	public void setSaveActionEnable(boolean enabled) {
		saveActionEnabled = enabled;
		invalidateOptionsMenu();
	}

	public abstract void onSaveItemSelected();
}
