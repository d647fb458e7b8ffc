package com.qualeto.android.mimi.ui.activities;

import android.view.Menu;

import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;

/**
 * A step screen with one action in its action bar that goes on to the next step. The action is
 * enabled only while isNextEnabled holds; call updateNextButton when that may have changed.
 */
public abstract class BaseNextActivity extends BaseMimiActivity {

	protected abstract boolean isNextEnabled();

	protected abstract String getNextTitle();

	protected abstract void onNextClicked();

	protected void updateNextButton() {
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionMenuItem nextItem = new ActionMenuItem("next", getNextTitle());
		nextItem.setEnabled(isNextEnabled());
		addActionItem(nextItem);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemSelected(ActionMenuItem item) {
		if ("next".equals(item.getKey())) {
			onNextClicked();
		}
	}
}
