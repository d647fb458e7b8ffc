/*
 * Adds an optional save action to the action bar; subclasses implement onSaveAction to handle the
 * tap. Subclasses call setSaveActionVisible to have the menu rebuilt with the save item, and
 * setSaveEnabled to recolor and enable or disable it. The enabled state is kept in a field, so it
 * is not lost when the menu is rebuilt, and onCreateOptionsMenu applies it again to each newly
 * inflated item.
 */
package com.qualeto.android.mimi.ui.activities;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.qualeto.android.mimi.R;

public abstract class BaseSaveActionActivity extends BaseMimiActivity {
	private boolean saveActionVisible;
	private boolean saveEnabled;
	private MenuItem saveMenuItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (saveActionVisible) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.save_actions, menu);
			
			saveMenuItem = menu.findItem(R.id.action_save);
			// Invalidation builds a new menu, so the stored state has to be reapplied to the
			// freshly found item.
			setSaveEnabled(saveEnabled);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.action_save:
			onSaveAction();
			break;
		default:
			processed = super.onMenuItemSelected(featureId, item);
			break;
		}
		return processed;
	}
	
	public void setSaveEnabled(boolean saveEnabled) {
		this.saveEnabled = saveEnabled;
		// Before the item exists only the flag is stored; the invalidation makes
		// onCreateOptionsMenu run, and it applies the flag once the item is inflated.
		if (saveMenuItem == null) {
			invalidateOptionsMenu();
		} else {
			String saveText = getSaveActionText();
			SpannableStringBuilder builder = new SpannableStringBuilder(saveText);
			int colorId = saveEnabled ? R.color.action_bar_action_enabled_text : R.color.action_bar_action_disabled_text;
			// The span covers the whole title, so the item shows the enabled or disabled color as
			// well as accepting or ignoring taps.
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(colorId)), 0, saveText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			saveMenuItem.setTitle(builder);
			
			saveMenuItem.setEnabled(saveEnabled);
		}
	}
	
	protected String getSaveActionText() {
		return getString(R.string.action_save);
	}
	
	public void setSaveActionVisible(boolean saveActionVisible) {
		this.saveActionVisible = saveActionVisible;
		invalidateOptionsMenu();
	}
	
	protected abstract void onSaveAction();
}
