/*
 * Hosts a single permission editor chosen by the "extraPermissionType" extra: gender, organization
 * or password. The save action is configured for each type. Only the password editor returns a
 * result, its password and hint with RESULT_OK.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.qualeto.android.controller.fragment.CreateGroupForPermissionItemGenderFragment;
import com.qualeto.android.controller.fragment.CreateGroupForPermissionItemOrgFragment;
import com.qualeto.android.controller.fragment.CreateGroupForPermissionItemPasswordFragment;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.service.UserService;

import javax.inject.Inject;

public class CreateGroupChatForPermissionActivity extends BaseSaveActionActivity {

	private CreateGroupForPermissionItemPasswordFragment passwordFragment;
	private Fragment currentFragment;
	
	@Inject
	private UserService userService;
	
	public enum PermissionType {
		GENDER, ORGANIZATION, PASSWORD
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group_chat_for_permission);
		// The extra must hold a PermissionType, because initPermissionItem calls toString on it
		// for the fragment tag.
		PermissionType permissionType = (PermissionType) getIntent().getSerializableExtra("extraPermissionType");
		initPermissionItem(permissionType);
	}
	
	@Override
	public String getActionText() {
		return getString(R.string.action_done);
	}
	
	private void initPermissionItem(PermissionType permission) {
		// A fragment already tagged with the type name, such as "PASSWORD", is reused. In that
		// case the save-action setup in the switch is skipped.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(permission.toString());
		if (fragment == null) {
			switch (permission) {
			case GENDER:
				setSaveActionVisibility(false);
				fragment = new CreateGroupForPermissionItemGenderFragment();
				break;

			case ORGANIZATION:
				setSaveActionVisibility(false);
				Bundle bundle = new Bundle();
				fragment = new CreateGroupForPermissionItemOrgFragment();
				// The organization editor receives the current user's organization under "org".
				bundle.putSerializable("org", userService.getMyOrganization());
				fragment.setArguments(bundle);
				break;

			case PASSWORD:
				setSaveActionEnable(false);
				fragment = new CreateGroupForPermissionItemPasswordFragment();
				passwordFragment = (CreateGroupForPermissionItemPasswordFragment) fragment;
				break;
			}
		}
		currentFragment = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, permission.toString()).commit();
	}

	@Override
	public void onSaveItemSelected() {
		// Save only produces a result for the password editor; for the other types it does nothing
		// here.
		if (currentFragment instanceof CreateGroupForPermissionItemPasswordFragment) {
			passwordFragment = (CreateGroupForPermissionItemPasswordFragment) currentFragment;
			Intent intent = new Intent();
			intent.putExtra("extra_password", passwordFragment.getPassword());
			intent.putExtra("extra_password_hint", passwordFragment.getPasswordHint());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
