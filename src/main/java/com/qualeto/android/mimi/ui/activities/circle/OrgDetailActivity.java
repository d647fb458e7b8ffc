/*
 * Shows the user's organization and its validation status, and offers validate, quit and modify
 * actions. refreshOrgInfo fills every view from userService. It runs once in onCreate, and again
 * whenever the preference store reports a change to "user_settings" or
 * "organizationValidationNeeded", through a listener added in onCreate and removed in onDestroy.
 * With no organization it shows an inflated empty view instead. Quitting sends a
 * QuitOrganizationRequest, reloads profile and privilege, then finishes; modifying asks for
 * confirmation and opens ReselectOrgActivity.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.task.OrgValidationRequest;
import com.qualeto.android.mimi.task.QuitOrganizationRequest;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.CircleHelper;
import com.qualeto.android.mimi.util.UserProfileLoader;

import java.util.Date;

public class OrgDetailActivity extends BaseMimiActivity implements View.OnClickListener {

	private TextView orgName;
	private TextView validationHint;
	private TextView modifyHint;
	private TextView validateButton;
	private TextView quitButton;
	private TextView modifyButton;
	private TextView validationStatus;
	/**
	 * Kept as a field so that onDestroy removes the same instance that onCreate added to the
	 * preference store.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	/**
	 * Null until the stub is first inflated. A ViewStub inflates only once and then leaves the
	 * hierarchy, so updateEmptyView checks for null before calling showCrowdEmptyView.
	 */
	private View emptyView;

	public static void start(Context ctx) {
		Intent intent = new Intent(ctx, OrgDetailActivity.class);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_detail);
		orgName = (TextView) findViewById(R.id.org_name);
		validationHint = (TextView) findViewById(R.id.validation_hint);
		modifyHint = (TextView) findViewById(R.id.modify_hint);
		validateButton = (TextView) findViewById(R.id.validate);
		quitButton = (TextView) findViewById(R.id.quit);
		modifyButton = (TextView) findViewById(R.id.modify);
		validationStatus = (TextView) findViewById(R.id.validation_status);
		modifyButton.setOnClickListener(this);
		quitButton.setOnClickListener(this);
		validateButton.setOnClickListener(this);
		refreshOrgInfo();
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if ("user_settings".equals(key) || "organizationValidationNeeded".equals(key))
					refreshOrgInfo();
			}
		};
		AppModels.getInstance().getPreferenceStore().addListener(preferenceListener);
	}

	private void showCrowdEmptyView() {
		emptyView = ((ViewStub) findViewById(R.id.empty_container_stub)).inflate();
		// A null listener still makes the overlay clickable, so taps on it are consumed instead of
		// reaching the views beneath.
		emptyView.setOnClickListener(null);
		((TextView) emptyView.findViewById(R.id.empty_desc)).setText(R.string.crowd_empty_message);
		((TextView) emptyView.findViewById(R.id.empty_button)).setText(R.string.set_crowd);
		emptyView.findViewById(R.id.empty_btn).setVisibility(View.GONE);
		((TextView) emptyView.findViewById(R.id.empty_desc)).setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.ic_set_crowd_guidance, 0, 0);
		// Clears the user value "first_organization_need_validation_reddot" each time the
		// no-organization view is built.
		settingsStore.saveUserValue(false, "first_organization_need_validation_reddot");
	}

	private void updateEmptyView(boolean isEmpty) {
		// Only the first empty state inflates the view; later calls just toggle its visibility.
		if (isEmpty && emptyView == null)
			showCrowdEmptyView();
		AppUtils.setVisibilityIfChanged(emptyView, isEmpty ? View.VISIBLE : View.GONE);
	}

	private void refreshOrgInfo() {
		// Validation status is set before the organization check and does not depend on it. When
		// validated, the validate button hides and the VIP icon shows at the text's end; otherwise
		// the button shows and the icon is cleared.
		if (userService.getUserSettings().getProfile().isOrganizationValidated()) {
			validationStatus.setText(R.string.validated);
			AppUtils.setVisibilityIfChanged(validateButton, View.GONE);
			validationStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip, 0);
		} else {
			validationStatus.setText(R.string.not_validated);
			AppUtils.setVisibilityIfChanged(validateButton, View.VISIBLE);
			validationStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		if (userService.getAppOrganization() != null) {
			String circleType = CircleHelper.getCircleLabel(userService.getAppOrganization());
			String orgNameString = userService.getAppOrganization().getName();
			updateEmptyView(false);
			validationHint.setText(getString(R.string.validate_hint, userService.getAppOrganization().getName()));
			setTitle(getString(R.string.label_org_detail, circleType));
			orgName.setText(orgNameString);
			Date date = userService.getUserSettings().getProfile().getCanUpdateOrganizationTime();
			AppUtils.setVisibilityIfChanged(modifyHint, date != null ? View.VISIBLE : View.GONE);
			// Modify row height in dp: 50 normally, or 25 when the modify-date hint is shown, with
			// the text pushed to the bottom.
			int height = 50;
			if (date != null) {
				modifyHint.setText(getString(R.string.hint_modify_org_date, AppUtils.formatDate("yyyy年M月d日", date)));
				// the organization can only be changed once the allowed time has been reached
				long leftTime = System.currentTimeMillis() - date.getTime();
				// Clickable only once the allowed time has passed. With the date one day ahead,
				// leftTime is -86400000 ms and the button stays disabled; at or after the date,
				// leftTime is >= 0.
				modifyButton.setClickable(leftTime >= 0);
				modifyButton.setGravity(Gravity.CENTER | Gravity.BOTTOM);
				height = 25;
			} else {
				modifyButton.setClickable(true);
				modifyButton.setGravity(Gravity.CENTER);
			}
			// The color follows the clickable state chosen above: green when enabled, dark gray
			// when not.
			modifyButton.setTextColor(getResources().getColor(modifyButton.isClickable() ? R.color.green : android.R.color.darker_gray));
			// The existing layout params are changed in place, so requestLayout is needed for the
			// new height to take effect.
			modifyButton.getLayoutParams().height = AppUtils.dpToPx(getResources().getDisplayMetrics(), height);
			modifyButton.requestLayout();
		} else {
			updateEmptyView(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppModels.getInstance().getPreferenceStore().removeListener(preferenceListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.validate:
			startValidation();
			break;
		case R.id.quit:
			showQuitDialog();
			break;
		case R.id.modify:
			showModifyDialog();
			break;
		default:
			break;
		}
	}

	public void startValidation() {
		new OrgValidationRequest(this).start(null);
	}

	public void showQuitDialog() {
		ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, getResources().getDisplayMetrics(),
				new EventBus());
		builder.setMessage(getString(R.string.dialog_msg_org_quit, userService.getAppOrganization().getName()));
		builder.setPositiveButton(R.string.goon, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After the server confirms the quit, profile and privilege are reloaded with the
				// true flag, and the screen finishes only when that callback fires.
				new QuitOrganizationRequest(OrgDetailActivity.this) {

					@Override
					protected void onPayload(JsonNode payload, JsonNode extras) {
						UserProfileLoader.getInstance().requireProfileAndPrivilege(OrgDetailActivity.this, new UserProfileLoader.UserProfileCallback() {

							@Override
							public void onProfileReady(UserProfile profile, UserPrivilege privilege) {
								OrgDetailActivity.this.finish();
							}
						}, true);
					}
				}.execute();
			}
		});
		// A null listener means cancel just closes the dialog.
		builder.setNeutralButton(R.string.cancel, null);
		builder.show();
	}

	public void showModifyDialog() {
		ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, getResources().getDisplayMetrics(),
				new EventBus());
		builder.setMessage(getString(R.string.dialog_msg_org_validation_when_modify, userService.getAppOrganization()
				.getName()));
		builder.setPositiveButton(R.string.goon, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ReselectOrgActivity writes "organizationValidationNeeded", one of the two keys
				// this screen's preference listener refreshes on.
				ReselectOrgActivity.start(OrgDetailActivity.this);
			}
		});
		builder.setNeutralButton(R.string.cancel, null);
		builder.show();
	}
}
