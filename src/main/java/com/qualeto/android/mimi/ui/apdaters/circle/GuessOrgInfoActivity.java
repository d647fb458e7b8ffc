/*
 * Guesses the user's organization from their location and asks them to confirm it. On create it
 * saves a user setting flag and hides the yes/no buttons, then shows a location prompt. If the
 * user agrees, it asks for the last known location and requests organization suggestions, with
 * coordinates or with nulls. Results come back as event-bus events to the two onEvent methods. A
 * suggested organization is stored in guessText's tag, where the yes button reads it to load that
 * organization's profile. A failed or empty guess, or the no button, sends the user to
 * SetOrgActivity.
 */
package com.qualeto.android.mimi.ui.apdaters.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.result.CircleListResult;
import com.qualeto.android.mimi.models.result.ProfileResult;
import com.qualeto.android.mimi.models.support.LocationHelper;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.ui.ConfirmDialog;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgActivity;

public class GuessOrgInfoActivity extends BaseMimiActivity {

	private TextView guessText;

	private View buttonLayout;

	private CircleApi circleApi;

	private LocationHelper locationHelper;

	public static void start(Context context) {
		Intent intent = new Intent(context, GuessOrgInfoActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guess_org_info);
		// Registers before any request goes out, so the results posted later can reach the onEvent
		// methods. onDestroy unregisters.
		EventBusUtils.ensureRegistered(this);
		settingsStore
				.saveUserValue(Boolean.valueOf(true), "show_set_org_guidance");
		locationHelper = AppModels.getInstance()
				.getLocationHelper();
		circleApi = HandlerRegistry.getInstance().getCircleApi();
		setupViews();
		locate();
	}

	private void setupViews() {
		guessText = (TextView) findViewById(R.id.guess);
		findViewById(R.id.guess_org_info_btn_yes).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag is only set once a suggestion has arrived. Before that it is
						// null and the tap does nothing, though the buttons are hidden until then
						// anyway.
						Circle org = (Circle) guessText.getTag();
						if (org != null) {
							circleApi.loadOrganizationProfile(
									GuessOrgInfoActivity.this, org.getId());
						}
					}
				});
		findViewById(R.id.guess_org_info_btn_no).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SetOrgActivity.start(GuessOrgInfoActivity.this, true);
						finish();
					}
				});
		buttonLayout = findViewById(R.id.guess_button_layout);
		// The buttons stay hidden until onEvent(CircleListResult) has a suggestion to confirm.
		AppUtils.setVisibilityIfChanged(buttonLayout, View.GONE);
	}

	private void locate() {
		// The progress indicator is turned off only in onEvent(CircleListResult).
		setProgressBarIndeterminateVisibility(true);
		PrePermissionHelper.showLocationPrompt(this, displayMetrics, eventBus,
				new ConfirmDialog.ConfirmCallback() {
					@Override
					public void onPositive() {
						locationHelper
								.requestLastKnown(new LocationHelper.LocationCallback() {
									@Override
									public void onSuccess(BDLocation location) {
										circleApi.loadOrganizationSuggestions(
												location.getLongitude(),
												location.getLatitude(),
												location.getCoorType(), true);
									}

									@Override
									public void onFailure() {
										// With no location, suggestions are still requested,
										// passing null longitude, latitude and coordinate type.
										circleApi.loadOrganizationSuggestions(null,
												null, null, true);
									}
								});
					}

					@Override
					public void onNegative() {

					}
				});

	}

	@Override
	protected void navigateToFeed() {
		NavigationActivity.startWithGuide(this, false, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBusUtils.unregisterIfRegistered(this);
	}

	/**
	 * Gets the answer to the yes button's profile request. On failure it shows the server message,
	 * or a fallback string when that message is empty, and the screen stays open so the user can
	 * retry or choose no.
	 */
	public void onEvent(ProfileResult res) {
		if (!res.isSuccess()) {
			if (TextUtils.isEmpty(res.getMessage()))
				toastHelper.showText(getString(R.string.org_request_fail),
						Toast.LENGTH_LONG);
			else
				toastHelper.showText(res.getMessage(), Toast.LENGTH_LONG);
		}else{
			NavigationActivity.startWithGuide(this, false, true);
			finish();
		}
	}

	/**
	 * Any failed result, and any circle that is not an OrganizationV2, sends the user to the
	 * manual SetOrgActivity and closes this screen.
	 */
	public void onEvent(CircleListResult res) {
		setProgressBarIndeterminateVisibility(false);
		if (res.isSuccess()
				&& res.getCircle() instanceof OrganizationV2) {
			OrganizationV2 org = (OrganizationV2) res.getCircle();
			AppUtils.setVisibilityIfChanged(buttonLayout, View.VISIBLE);
			// The hint is formatted with the organization name and one of two literal words,
			// chosen by whether the type is COMPANY. Every other type gets the second word.
			guessText.setText(getString(
					R.string.guess_org_info_hint,
					org.getName(),
					org.getType() == OrganizationType.COMPANY ? "上班"
							: "上学"));
			guessText.setTag(org);
		} else {
			SetOrgActivity.start(this, true);
			finish();
		}
	}
}
