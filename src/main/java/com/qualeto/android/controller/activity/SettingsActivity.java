/*
 * Runs the settings screen. Each text row opens another screen, starts an update check or asks to
 * log out, and the one checkbox row sends the nearby push setting to the server before storing it
 * locally. The public "latest_version_name" preference drives the version row: a highlighted "New"
 * badge shows while that preference is set, and the installed version string shows otherwise. A
 * preference listener registered in onCreate and removed in onDestroy keeps that row current while
 * the screen is open. A successful nearby toggle, or any child screen returning RESULT_OK, makes
 * this screen report RESULT_OK to its caller.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.task.CheckUpdateTask;
import com.qualeto.android.controller.task.EnablePushSettingsTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.activities.setting.FeedbackActivity;
import com.qualeto.android.model.domain.PushSetting;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.SectionCheckBoxItemView;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class SettingsActivity extends TrackedRoboActivity implements SectionCheckBoxItemView.CheckBoxListener,
		SectionTextItemView.TextItemListener {

	private static final Logger logger = LoggerFactory.getLogger(SettingsActivity.class);

	/**
	 * Opens settings with request code 11 so the caller receives a result. CLEAR_TOP reuses an
	 * instance already in the task and finishes the activities above it instead of stacking a
	 * second copy.
	 */
	public static void startFrom(Activity activity) {
		Intent intent = new Intent(activity, SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, 11);
	}

	@Inject
	private ContextToast contextToast;

	@Inject
	private DisplayMetrics displayMetrics;

	@Inject
	private UserService userService;
	@Inject
	private FileHelper fileHelper;

	@InjectView(R.id.user_profile_setting)
	private SectionTextItemView userProfileSettingView;

	@InjectView(R.id.push_notification_setting)
	private SectionTextItemView pushNotificationSettingView;

	@InjectView(R.id.privacy_setting)
	private SectionTextItemView privacySettingView;

	@InjectView(R.id.change_password_setting)
	private SectionTextItemView changePasswordSettingView;

	@InjectView(R.id.blocked_user_setting)
	private SectionTextItemView blockedUserSettingView;

	@InjectView(R.id.faq_setting)
	private SectionTextItemView faqSettingView;

	@InjectView(R.id.feedback_setting)
	private SectionTextItemView feedbackSettingView;

	@InjectView(R.id.check_update_setting)
	private SectionTextItemView checkUpdateSettingView;

	@InjectView(R.id.logout_setting)
	private SectionTextItemView logoutSettingView;

	@InjectView(R.id.enable_nearby_setting)
	private SectionCheckBoxItemView enableNearbySettingView;

	/**
	 * Version label built once in onCreate from the installed package's versionName. The update
	 * row shows it whenever no newer version name is stored.
	 */
	private String currentVersionStr;

	/**
	 * Kept in a field so that onDestroy can unregister the same instance that onCreate registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.older_activity_settings);

		userProfileSettingView.setListener(this);
		pushNotificationSettingView.setListener(this);
		privacySettingView.setListener(this);
		changePasswordSettingView.setListener(this);
		blockedUserSettingView.setListener(this);
		faqSettingView.setListener(this);
		feedbackSettingView.setListener(this);
		checkUpdateSettingView.setListener(this);
		logoutSettingView.setListener(this);

		// The initial checked state is set before this activity becomes the listener, so loading
		// the cached value cannot reach onCheckedChanged and trigger a server request.
		enableNearbySettingView.setChecked(userService.getUserSettings().isNearbyEnabled());
		enableNearbySettingView.setListener(this);

		// Looks up this app's own package. A NameNotFoundException is rethrown unchecked, which
		// ends onCreate before the preference listener exists.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersionStr = getString(R.string.settings_version_current, packageInfo.versionName);
			updateVersionState();
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}

		sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Only writes to the latest-version key refresh the row; other preference changes
				// are ignored.
				if ("latest_version_name".equals(key))
					updateVersionState();
			}
		};
		prefHelper.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
		updateVersionState();
	}

	@Override
	protected void onHomePressed() {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The listener is null if onCreate stopped before creating it, and then there is nothing
		// to unregister.
		if (sharedPreferenceChangeListener != null)
			prefHelper.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
		super.onDestroy();
	}

	@Override
	public void onItemClick(SectionTextItemView sectionItemView) {
		// Dispatches on the clicked row's view id. These ids belong to the rows that onCreate gave
		// this activity as their listener, and an unmatched id is only logged.
		switch (sectionItemView.getId()) {
		case R.id.user_profile_setting:
			UserProfileActivity.startFrom(this);
			break;

		case R.id.push_notification_setting:
			PushNotificationActivity.startFrom(this);
			break;

		case R.id.privacy_setting:
			PrivacySettingsActivity.startFrom(this);
			break;

		case R.id.blocked_user_setting:
			BlockedUserActivity.startFrom(this);
			break;

		case R.id.faq_setting:
			WebViewActivity.startWithPath(this, "privacy");
			break;

		case R.id.feedback_setting:
			FeedbackActivity.start(this);
			break;

		case R.id.check_update_setting:
			new CheckUpdateTask(this, false).execute();
			break;

		case R.id.change_password_setting:
			ChangePasswordActivity.startFrom(this);
			break;

		case R.id.logout_setting:
			logout();
			break;

		default:
			logger.warn("Forgot to handle this case?");
			break;
		}
	}

	@Override
	public void onCheckedChanged(SectionCheckBoxItemView sectionItemView, boolean isChecked) {
		// The nearby checkbox is the only checkbox wired to this activity; any other id is logged
		// and ignored.
		switch (sectionItemView.getId()) {
		case R.id.enable_nearby_setting:
			enableNearbySecret(isChecked);
			break;

		default:
			logger.warn("Forgot to handle this case?");
			break;
		}

	}

	/**
	 * Gives the update row's text view the same size (11dip) and centering in both cases, then
	 * chooses the badge or the plain version text. Any non-null stored latest version name shows
	 * the badge.
	 */
	private void updateVersionState() {
		checkUpdateSettingView.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		checkUpdateSettingView.getTextView().setGravity(Gravity.CENTER);
		if (null != prefHelper.getPublic(String.class, "latest_version_name", null)) {
			checkUpdateSettingView.setText("New");
			checkUpdateSettingView.getTextView().setTextColor(getResources().getColor(android.R.color.white));
			checkUpdateSettingView.getTextView().setPadding(Utils.dipToPixels(displayMetrics, 4f), 0,
					Utils.dipToPixels(displayMetrics, 4f), 0);
			// Badge look: white text, 4dip side padding and the unread-count background drawable.
			Utils.updateViewBackgroundResource(checkUpdateSettingView.getTextView(), R.drawable.ic_unread_count_bg);
		} else {
			checkUpdateSettingView.setText(currentVersionStr);
			checkUpdateSettingView.getTextView().setTextColor(getResources().getColor(R.color.preference_summary));
			// Clears the badge background, because the same view switches between both looks when
			// the preference changes.
			checkUpdateSettingView.getTextView().setBackgroundDrawable(null);
		}
	}

	/**
	 * Called after the user has toggled the box, so the box already shows the new choice. The
	 * server task runs first. On failure the box is flipped back to !enable. On success the choice
	 * is written into the user settings and persisted, and the screen reports RESULT_OK.
	 */
	private void enableNearbySecret(final boolean enable) {
		new EnablePushSettingsTask(this).execute(PushSetting.NEARBY, enable,
				new EnablePushSettingsTask.EnablePushSettingsCallback() {

					@Override
					public void onSuccess() {
						try {
							userService.getUserSettings().setNearbyEnabled(enable);
							userService.persistentUserSettings();

							enableNearbySettingView.setChecked(enable);
							prefHelper.savePrivate(false, "first_nearby_guidance");
							setResult(RESULT_OK);
						} catch (Exception e) {
							contextToast.show(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
							enableNearbySettingView.setChecked(!enable);
						}
					}

					@Override
					public void onFailure() {
						enableNearbySettingView.setChecked(!enable);
					}
				});

	}

	/**
	 * Asks for confirmation first. Only the confirm button starts the logout request; cancel has
	 * no listener and just closes the dialog.
	 */
	private void logout() {
		final AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
		builder.setMessage(R.string.logout_message);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ProgressAsyncTask logoutTask = new ProgressAsyncTask(SettingsActivity.this, R.string.logging_out) {

					@Override
					public JsonNode call() throws Exception {
						// The push client id is sent as pushId when it can be read from the
						// private "mqtt" file. A missing or unreadable file only drops that
						// parameter, so the logout request is still posted.
						Map<String, Object> httpParams = new HashMap<String, Object>();
						try {
							PushService.MqttConf mqttConf = fileHelper.readPrivate("mqtt", PushService.MqttConf.class);
							if (mqttConf != null && mqttConf.getClientId() != null) {
								httpParams.put("pushId", mqttConf.getClientId());
							}
						} catch (Exception e) {
							logger.warn("mqtt cache file is broken!", e);
						}
						return httpHelper.post("logout", httpParams);
					}

					// Local logout and closing settings happen here. They do not use the JsonNode
					// returned by call.
					@Override
					protected void onFinally() throws RuntimeException {
						Utils.logout();
						SettingsActivity.this.finish();
					}

				};
				logoutTask.execute();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Any child screen that returns RESULT_OK, whatever its request code, makes settings return
	 * RESULT_OK to the caller of startFrom as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			setResult(RESULT_OK);
		}
	}

}
