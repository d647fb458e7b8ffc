/*
 * Shows one permission screen, picked by the PermissionType extra: gender, organization or
 * password. The save action reads "done", is hidden for gender and organization, and starts
 * disabled for password. Saving returns the password and its hint as the result only when the
 * password fragment is current.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.creategroup.GenderPermissionFragment;
import com.qualeto.android.mimi.ui.creategroup.OrgPermissionFragment;
import com.qualeto.android.mimi.ui.creategroup.PasswordPermissionFragment;
import com.qualeto.android.mimi.ui.activities.BaseSaveActionActivity;

public class CreateGroupChatForPermissionActivity extends
		BaseSaveActionActivity {

	private Fragment currentFragment;
	private PasswordPermissionFragment passwordFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group_chat_for_permission);

		// A missing extra gives null, which fails at toString in showPermissionFragment.
		PermissionType permissionType = (PermissionType) getIntent()
				.getSerializableExtra("extraPermissionType");
		showPermissionFragment(permissionType);
	}

	@Override
	public String getSaveActionText() {
		return getString(R.string.action_done);
	}

	private void showPermissionFragment(PermissionType permissionType) {
		String permissionTypeValue = permissionType.toString();
		FragmentManager fm = getSupportFragmentManager();
		// The tag is the enum name. A fragment already held under that tag is reused, and the
		// switch with its action-visibility calls is skipped.
		Fragment permissionFragment = fm.findFragmentByTag(permissionTypeValue);
		if (permissionFragment == null) {
			switch (permissionType) {
			case GENDER:
				setSaveActionVisible(false);
				permissionFragment = new GenderPermissionFragment();
				break;
			case ORGANIZATION:
				setSaveActionVisible(false);
				Bundle bundle = new Bundle();
				permissionFragment = new OrgPermissionFragment();
				// The app organization reaches OrgPermissionFragment as its "org" argument.
				bundle.putSerializable("org",
						userService.getAppOrganization());
				permissionFragment.setArguments(bundle);
				break;
			case PASSWORD:
				setSaveEnabled(false);
				permissionFragment = new PasswordPermissionFragment();
				passwordFragment = (PasswordPermissionFragment) permissionFragment;
				break;
			}
		}
		currentFragment = permissionFragment;
		fm.beginTransaction()
				.replace(R.id.container, permissionFragment, permissionTypeValue)
				.commit();
	}

	@Override
	public void onSaveAction() {
		// Gender and organization screens produce no result here, so saving does nothing for them.
		if (currentFragment instanceof PasswordPermissionFragment) {
			passwordFragment = (PasswordPermissionFragment) currentFragment;
			Intent intent = new Intent();
			intent.putExtra("extra_password",
					passwordFragment.getPasswordText());
			intent.putExtra("extra_password_hint",
					passwordFragment.getPasswordPromptText());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public static enum PermissionType {
		GENDER, ORGANIZATION, PASSWORD;
	}

}
