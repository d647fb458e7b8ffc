/*
 * Lists the organizations of one circle and organization type, using the adapter and header of the
 * base category screen. loadData asks circleApi for page 0. The outcome arrives as a FlagResult on
 * the event bus, after which the list is refilled from circleCache and the count link is updated.
 * onDestroy cancels the load, unregisters, and clears this circle's cached organizations.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.result.FlagResult;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.CircleHelper;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.ToastHelper;

public class OrganizationsActivity extends BaseCircleCategoryActivity {
	private View countView;
	private OrganizationType orgType;

	public static void start(Activity activity, Circle circle,OrganizationType orgType) {
		Intent intent = new Intent(activity, OrganizationsActivity.class);
		intent.putExtra("circle", circle);
		intent.putExtra("org_type", orgType);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBusUtils.ensureRegistered(this);
		// Shows whatever circleCache already holds for this circle before any load completes.
		adapter.setCircles(circleCache.getOrganizations(circle.getId()));
		setTitle(getString(R.string.circle_category_title,CircleHelper.getOrganizationTypeLabel(orgType)));
	}

	public void updateCountView() {
		String typeName= CircleHelper.getOrganizationTypeLabel(orgType);
		headerTitle.setText(getString(R.string.circle_category_header, circle.getName(),typeName));
		// The link to all organizations appears only when the count is above ten: 11 organizations
		// show it, 10 hide it.
		if (circleCache.getOrganizationCount(circle.getId()) > 10) {
			if (countView == null)
				countView = ((ViewStub) findViewById(R.id.count_stub)).inflate();
			// This local TextView shadows the field; this.countView is the inflated container.
			TextView countView = (TextView) this.countView.findViewById(R.id.count);
			countView.setText(getString(R.string.circle_category_all_count,circleCache.getOrganizationCount(circle.getId()),typeName));
			countView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CircleCategoryDetailsActivity.start(OrganizationsActivity.this, circle, orgType);
				}
			});
			AppUtils.setVisibilityIfChanged(this.countView, View.VISIBLE);
		} else {
			AppUtils.setVisibilityIfChanged(countView, View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		circleApi.cancelCategoryCircles();
		EventBusUtils.unregisterIfRegistered(this);
		circleCache.clearOrganizations(circle.getId());
	}

	@Override
	public void loadData() {
		circleApi.loadCategoryCircles(circle.getId(), 0);
	}

	public void reloadOrgs() {
		adapter.setCircles(circleCache.getOrganizations(circle.getId()));
		updateCountView();
	}

	/**
	 * Receives the load outcome through the event bus registration made in onCreate. The loading
	 * dialog is dismissed on success and on failure alike.
	 */
	public void onEvent(FlagResult flagResult) {
		if (flagResult.isSuccess()) {
			reloadOrgs();
		} else {
			ToastHelper.showText(this, "加载失败！", Toast.LENGTH_SHORT);
		}
		loadingDialog.dismiss();
	}

	@Override
	public String getHeaderText() {
		// orgType is assigned only here, so the title set in onCreate and updateCountView both use
		// the value this call leaves.
		orgType = (OrganizationType) getIntent().getSerializableExtra("org_type");
		return getString(R.string.circle_category_header, circle.getName(),CircleHelper.getOrganizationTypeLabel(orgType));
	}

}
