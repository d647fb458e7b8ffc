package com.qualeto.android.mimi.ui.activities.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;

/**
 * Guide step shown to a user without an organization: set one now, or go on without it. Either
 * way the step is not shown again.
 */
public class SetOrgGuideActivity extends BaseMimiActivity implements View.OnClickListener {

	public static void start(Context context) {
		Intent intent = new Intent(context, SetOrgGuideActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_org_guidance);
		findViewById(R.id.btn_set_org).setOnClickListener(this);
		findViewById(R.id.no_org).setOnClickListener(this);
	}

	@Override
	protected void setupBackNavigation() {
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void navigateToFeed() {
	}

	@Override
	public void onClick(View v) {
		appContainer.getUserSettingsCache().setSkipSetOrgAfterRegisterActivity(true);
		if (v.getId() == R.id.btn_set_org) {
			SetOrgActivity.start(this, true);
		} else {
			NavigationActivity.startWithLoadType(this, 0);
		}
		finish();
	}
}
