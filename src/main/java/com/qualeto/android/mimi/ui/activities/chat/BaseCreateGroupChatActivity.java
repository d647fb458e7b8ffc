/*
 * Base for the steps of creating or editing a group chat; it carries one GroupChatInfo from step
 * to step in the "groupChatInfo" extra. The info is read from the start intent and replaced by
 * whatever a later step returns through onActivityResult. It is handed back to the caller whenever
 * the user leaves. Subclasses decide when the "next step" menu item is enabled and what it does.
 * That item is recoloured to show its state.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.GroupChatInfo;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.util.AppUtils;

/**
 * 创建/编辑群组
 */
public abstract class BaseCreateGroupChatActivity extends BaseMimiActivity {

	protected GroupChatInfo groupChatInfo;
	private MenuItem nextStepItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extra = getIntent().getExtras();

		if (extra != null) {
			// Whatever is stored under "groupChatInfo" is cast to GroupChatInfo. When it is
			// absent, the check below starts a fresh, empty one.
			groupChatInfo = (GroupChatInfo) extra.get("groupChatInfo");
		}
		if (groupChatInfo == null) {
			groupChatInfo = new GroupChatInfo();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_group_chat_actions,
				menu);
		nextStepItem = menu.findItem(R.id.next_step);
		// nextStepItem is assigned only here. updateNextStepItem therefore depends on the menu
		// having been created first.
		updateNextStepItem(isNextStepEnabled());
		return super.onCreateOptionsMenu(menu);
	}
	
	protected void updateNextStepItem(boolean enabled) {
		final String title = getString(R.string.next_step);
		// The same title text is shown in the enabled or disabled action-bar colour, depending on
		// the flag.
		final int titleColor = getResources().getColor(enabled ? R.color.action_bar_action_enabled_text: R.color.action_bar_action_disabled_text);
		nextStepItem.setTitle(AppUtils
				.highlightText(title, titleColor));
		nextStepItem.setEnabled(enabled);
	}
	
	protected abstract boolean isNextStepEnabled();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results keep the current info unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		final Bundle extra = data.getExtras();
		if (extra == null) {
			return;
		}
		final Object tmp = extra.get("groupChatInfo");
		if (tmp != null) {
			// Only a returned info replaces the current one, so a later step's edits carry back
			// into this step.
			groupChatInfo = (GroupChatInfo) tmp;
		}
	}

	@Override
	public void onBackPressed() {
		final Intent intent = getIntent();
		// The start intent is reused as result data, so the caller always gets RESULT_OK with the
		// latest info, even when the user backs out.
		intent.putExtra("groupChatInfo", groupChatInfo);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	protected void exitActivity() {
		// Routing exit through the back path makes sure the result is set before the screen
		// closes.
		onBackPressed();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.next_step:
			onNextStep();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}
	
	protected abstract void onNextStep();

}
