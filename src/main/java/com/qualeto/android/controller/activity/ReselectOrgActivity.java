/*
 * Reuses the organization picker to choose an organization for an appeal: picking one opens the
 * appeal screen instead of submitting, and an OK reply from the appeal screen closes this picker
 * too.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.android.util.Constants;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;

public class ReselectOrgActivity extends SelectOrgActivity {
	public static void startActivityForResult(Activity activity) {
		Intent intent = new Intent(activity, ReselectOrgActivity.class);
		activity.startActivityForResult(intent,
				Constants.RequestCode.RESELECT_ORG_ACTIVITY);
	}

	@Override
	public boolean selectedOrgBeforeSubmit(MobileOrganization org) {
		AppealOrganizationActivity.startFrom(this, org);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results reach the switch and the superclass call.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Constants.RequestCode.APPEAL_ORG_ACTIVITY:
				finish();
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}
}
