/*
 * Shows the push notification settings screen, where each checkbox row is bound to a preference
 * key and most toggles are sent to the server before being saved locally. On creation,
 * PushSettingsTask first fills the rows from stored preferences, then fetches the server's
 * settings, hands them to userService.persistentPushSettings and fills the rows again. Each call
 * to initSettingOption records a view id to key pair in idToSharedPrefKey, which onCheckedChanged
 * later uses to find the key and map it to a PushSetting. The do-not-disturb switch and its two
 * times are stored only in local preferences and edited through a TimePickerDialog.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.TimePicker;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.task.EnablePushSettingsTask;
import com.qualeto.android.controller.task.HttpAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.PushSetting;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.SectionCheckBoxItemView;
import com.qualeto.android.mimi.ui.widgets.SectionListView;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;
import com.qualeto.android.mimi.ui.widgets.SectionView;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class PushNotificationActivity extends TrackedRoboActivity implements
		SectionCheckBoxItemView.CheckBoxListener,
		SectionTextItemView.TextItemListener {
	private final static Logger logger = LoggerFactory
			.getLogger(PushNotificationActivity.class);

	@InjectView(R.id.enable_push_notification)
	private SectionCheckBoxItemView enablePushNotificationView;

	@InjectView(R.id.chat_section)
	private SectionView chatSectionView;

	@InjectView(R.id.chat_sound)
	private SectionCheckBoxItemView chatSoundView;

	@InjectView(R.id.chat_vibration)
	private SectionCheckBoxItemView chatVibrationView;

	@InjectView(R.id.chat_disturb_section)
	private SectionView chatDisturbSectionView;

	@InjectView(R.id.chat_disturb_list)
	private SectionListView chatDisturbListView;

	@InjectView(R.id.chat_disturb)
	private SectionCheckBoxItemView chatDisturbView;

	@InjectView(R.id.chat_disturb_from)
	private SectionTextItemView chatDisturbFromView;

	@InjectView(R.id.chat_disturb_to)
	private SectionTextItemView chatDisturbToView;

	@InjectView(R.id.secret_section)
	private SectionView secretSectionView;

	@InjectView(R.id.secret_updated)
	private SectionCheckBoxItemView secretUpdatedView;

	@InjectView(R.id.circle_secret_created)
	private SectionCheckBoxItemView circleSecretCreatedView;
	@InjectView(R.id.organization_secret_created)
	private SectionCheckBoxItemView organizationSecretCreatedView;

	@InjectView(R.id.notify_section)
	private SectionView notifySectionView;

	@InjectView(R.id.notify_on_bar)
	private SectionCheckBoxItemView notifyOnBarView;

	@Inject
	private PreferencesHelper prefHelper;

	private EnablePushSettingsTask enablePushSettingsTask;

	/**
	 * Needs nothing but a Context; the screen loads everything it shows by itself in onCreate.
	 */
	public static void startFrom(Context context) {
		Intent intent = new Intent(context, PushNotificationActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and this one enables the title
		// bar spinner that PushSettingsTask turns on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_push_notification);
		// The time rows get their listener here, while the checkbox rows get theirs in
		// initSettingOption.
		chatDisturbFromView.setListener(this);
		chatDisturbToView.setListener(this);

		new PushSettingsTask(this).execute();
	}

	@Override
	protected void onHomePressed() {
		onBackPressed();
	}

	@Override
	public void onItemClick(SectionTextItemView sectionItemView) {
		// Only the two do-not-disturb time rows are handled, and each row's time is saved under
		// its own preference key.
		switch (sectionItemView.getId()) {
		case R.id.chat_disturb_from:
			setTime(chatDisturbFromView, "chat_disturb_time_from");
			break;
		case R.id.chat_disturb_to:
			setTime(chatDisturbToView, "chat_disturb_time_to");
			break;
		default:
			logger.warn("Unsupported SectionTextItemView listener");
			break;
		}
	}

	/**
	 * Filled by initSettingOption, so until the first initSettingOptions call it is empty, and a
	 * click on an unregistered row yields a null key that falls through to UNSUPPORTED and changes
	 * nothing.
	 */
	private SparseArray<String> idToSharedPrefKey = new SparseArray<String>();

	@Override
	public void onCheckedChanged(final SectionCheckBoxItemView sectionItemView,
			final boolean isChecked) {
		// The row's id is mapped back to the preference key it was registered with, which decides
		// both where the value is stored and which PushSetting is sent.
		final String sharedPrefKey = idToSharedPrefKey.get(sectionItemView
				.getId());
		// The do-not-disturb switch is stored locally only
		if (sharedPrefKey == "chat_disturb_settings") {
			prefHelper.savePrivate(isChecked, sharedPrefKey);
			updateChatDisturbOptions();
			return;
		}

		PushSetting pushSetting;
		// Each key other than the do-not-disturb one maps to exactly one PushSetting; for example,
		// "chat_sound_settings" becomes CHAT_PUSH_SOUND.
		if (sharedPrefKey == "enable_push_notify_settings") {
			pushSetting = PushSetting.MESSAGE_PUSH;
		} else if (sharedPrefKey == "chat_sound_settings") {
			pushSetting = PushSetting.CHAT_PUSH_SOUND;
		} else if (sharedPrefKey == "chat_vibration_settings") {
			pushSetting = PushSetting.CHAT_PUSH_VIBRATION;
		} else if (sharedPrefKey == "secret_updated_settings") {
			pushSetting = PushSetting.COMMENT_PUSH;
		} else if (sharedPrefKey == "secret_created_settings") {
			pushSetting = PushSetting.CIRCLE_SECRET_PUSH;
		} else if (sharedPrefKey == "organization_secret_created_settings") {
			pushSetting = PushSetting.ORGANIZATION_SECRET_PUSH;
		} else if (sharedPrefKey == "notify_on_bar_settings") {
			pushSetting = PushSetting.DETAIL_TITLE_PUSH;
		} else {
			pushSetting = PushSetting.UNSUPPORTED;
		}
		if (pushSetting != PushSetting.UNSUPPORTED) {
			// The server call comes first, and the local preference is written only in onSuccess,
			// so the stored value changes only after the server accepts it.
			getEnablePushSettingsTask().execute(pushSetting, isChecked,
					new EnablePushSettingsTask.EnablePushSettingsCallback() {
						@Override
						public void onSuccess() {
							// Only the master switch changes which sections are visible.
							if (sharedPrefKey == "enable_push_notify_settings") {
								togglePushNotification(isChecked);
							}
							prefHelper.savePrivate(isChecked, sharedPrefKey);
							sectionItemView.getCheckBox().setChecked(isChecked);
						}

						@Override
						public void onFailure() {
							// On failure the checkbox is set back to the state it had before the
							// click.
							sectionItemView.getCheckBox()
									.setChecked(!isChecked);
						}
					});
		}
	}

	/**
	 * Runs twice, once from cached values before the request and again after the server data is
	 * persisted. Because initSettingOption puts the same id again, the map keeps one entry per
	 * row.
	 */
	private void initSettingOptions() {
		// The master switch defaults to on, so the sections are shown until a stored value says
		// otherwise.
		togglePushNotification(prefHelper.getPrivate(boolean.class,
				"enable_push_notify_settings", true));
		updateChatDisturbOptions();

		initSettingOption(enablePushNotificationView,
				"enable_push_notify_settings", true);

		// Chat sound is the only option that defaults to off; every other row defaults to on.
		initSettingOption(chatSoundView,
				"chat_sound_settings", false);
		initSettingOption(chatVibrationView,
				"chat_vibration_settings", true);
		initSettingOption(chatDisturbView,
				"chat_disturb_settings", true);

		initSettingOption(secretUpdatedView,
				"secret_updated_settings", true);
		initSettingOption(circleSecretCreatedView,
				"secret_created_settings", true);
		initSettingOption(organizationSecretCreatedView,
				"organization_secret_created_settings", true);

		initSettingOption(notifyOnBarView,
				"notify_on_bar_settings", true);
	}

	/**
	 * Hides or shows every section except the master switch row itself.
	 */
	private void togglePushNotification(boolean toShow) {
		if (toShow) {
			Utils.setVisibility(chatSectionView, View.VISIBLE);
			Utils.setVisibility(chatDisturbSectionView, View.VISIBLE);
			Utils.setVisibility(secretSectionView, View.VISIBLE);
			Utils.setVisibility(notifySectionView, View.VISIBLE);
		} else {
			Utils.setVisibility(chatSectionView, View.GONE);
			Utils.setVisibility(chatDisturbSectionView, View.GONE);
			Utils.setVisibility(secretSectionView, View.GONE);
			Utils.setVisibility(notifySectionView, View.GONE);
		}
	}

	/**
	 * When the switch is on, the stored times are shown, defaulting to "00:00" and "08:00".
	 * Dividers are updated after the change because the number of visible rows in the list
	 * changes.
	 */
	private void updateChatDisturbOptions() {
		boolean isOn = prefHelper.getPrivate(boolean.class,
				"chat_disturb_settings", true);
		if (isOn) {
			Utils.setVisibility(chatDisturbFromView, View.VISIBLE);
			Utils.setVisibility(chatDisturbToView, View.VISIBLE);
			chatDisturbFromView.setText(prefHelper.getPrivate(String.class,
					"chat_disturb_time_from", "00:00"));
			chatDisturbToView.setText(prefHelper.getPrivate(String.class,
					"chat_disturb_time_to", "08:00"));
		} else {
			Utils.setVisibility(chatDisturbFromView, View.GONE);
			Utils.setVisibility(chatDisturbToView, View.GONE);
		}
		chatDisturbListView.updateDividers();
	}

	/**
	 * Puts the stored value on the row before attaching the listener, and registers the id so
	 * later clicks on that row can be resolved to sharedPrefKey.
	 */
	private void initSettingOption(SectionCheckBoxItemView sectionItemView,
			String sharedPrefKey, boolean defValue) {
		boolean checked = prefHelper.getPrivate(boolean.class, sharedPrefKey,
				defValue);
		sectionItemView.setChecked(checked);
		sectionItemView.setListener(this);

		idToSharedPrefKey.put(sectionItemView.getId(), sharedPrefKey);
	}

	private void setTime(final SectionTextItemView sectionItemView,
			final String prefKey) {
		// Assumes the row shows "HH:MM", which both updateChatDisturbOptions and onTimeSet
		// produce; "22:30" gives hour 22 and minute 30 as the dialog's starting values.
		final String[] time = sectionItemView.getText().split(":");
		int hour = Integer.valueOf(time[0]);
		int minute = Integer.valueOf(time[1]);

		// The final true argument selects a 24-hour picker, matching the "HH:MM" strings stored
		// here.
		TimePickerDialog dialog = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Writes the same format back that the next setTime call parses, so a
						// picked 7:05 is shown and saved as "07:05".
						String result = getFormattedNumber(hourOfDay) + ":"
								+ getFormattedNumber(minute);
						sectionItemView.setText(result);
						prefHelper.savePrivate(result, prefKey);
					}
				}, hour, minute, true);
		dialog.show();
	}

	/**
	 * Pads single digits to two; 7 becomes "07" and 12 stays "12".
	 */
	private String getFormattedNumber(int number) {
		String text = String.valueOf(number);
		if (text.length() == 1) {
			text = "0" + text;
		}
		return text;
	}

	/**
	 * Created on first use, and that one instance is reused for every later toggle.
	 */
	private EnablePushSettingsTask getEnablePushSettingsTask() {
		if (null == enablePushSettingsTask) {
			enablePushSettingsTask = new EnablePushSettingsTask(this);
		}
		return enablePushSettingsTask;
	}

	private class PushSettingsTask extends HttpAsyncTask {
		protected PushSettingsTask(Activity activity) {
			super(activity, true);
		}

		@Override
		protected void onPreExecute() throws Exception {
			PushNotificationActivity.this
					.setProgressBarIndeterminateVisibility(true);
			// Fills the rows from local preferences so the screen is usable while the request is
			// still running.
			initSettingOptions();
		}

		@Override
		public JsonNode call() throws Exception {
			// Sends a GET to "settings" with no parameters.
			return httpHelper.get("settings", Collections.<String, Object> emptyMap());
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras)
				throws Exception {
			// The server data must be persisted before initSettingOptions runs, because that
			// method reads only from local preferences.
			userService.persistentPushSettings(data);
			initSettingOptions();
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Hides the spinner that onPreExecute showed.
			PushNotificationActivity.this
					.setProgressBarIndeterminateVisibility(false);
		}
	}
}
