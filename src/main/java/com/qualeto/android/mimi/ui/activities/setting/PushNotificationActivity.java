/*
 * Push notification settings: checkboxes backed by per-user values in the PreferenceStore, plus a
 * do-not-disturb time range. SettingsLoadTask first binds the screen to the stored values. It then
 * fetches the server's settings, passes them to the user service and binds again. Each checkbox is
 * registered with its preference key in settingKeysById. onCheckedChanged maps that key to a
 * PushSetting and sends it through one shared PushSettingRequest, saving locally and keeping the
 * box only when the request reports done. The do-not-disturb switch and its times are kept on the
 * device only.
 */
package com.qualeto.android.mimi.ui.activities.setting;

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
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.models.entities.push.PushSetting;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.task.PushSettingRequest;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.SectionCheckBoxItemView;
import com.qualeto.android.mimi.ui.widgets.SectionListView;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;
import com.qualeto.android.mimi.ui.widgets.SectionView;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushNotificationActivity extends BaseMimiActivity implements SectionCheckBoxItemView.CheckBoxListener,
        SectionTextItemView.TextItemListener {

    private static final Logger logger = LoggerFactory.getLogger(PushNotificationActivity.class);

    private PreferenceStore pushSettingsStore;
    /**
     * Filled by bindCheckBox and read by onCheckedChanged. An id never bound here yields null,
     * which falls through to UNSUPPORTED.
     */
    private SparseArray<String> settingKeysById = new SparseArray<String>();

    private SectionView chatSection;
    private SectionView chatDisturbSection;
    private SectionView secretSection;
    private SectionView notifySection;

    private SectionCheckBoxItemView enablePushNotification;
    private SectionCheckBoxItemView chatSound;
    private SectionCheckBoxItemView chatVibration;
    private SectionCheckBoxItemView chatDisturb;
    private SectionListView chatDisturbList;

    private SectionTextItemView chatDisturbFrom;
    private SectionTextItemView chatDisturbTo;

    private SectionCheckBoxItemView secretUpdated;
    private SectionCheckBoxItemView circleSecretCreated;
    private SectionCheckBoxItemView organizationSecretCreated;
    private SectionCheckBoxItemView otherCircleSecretCreated;

    private SectionCheckBoxItemView notifyOnBar;
    /**
     * Created lazily by getSettingUpdater and reused for every toggle.
     */
    private PushSettingRequest settingUpdater;

    public static void start(Context context) {
        context.startActivity(new Intent(context, PushNotificationActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView. It enables the title-bar spinner that SettingsLoadTask
        // shows while loading.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_push_notification);
        initViews();
        pushSettingsStore = AppModels.getInstance().getPreferenceStore();
        // Only the two time rows get text-item listeners; the checkboxes get theirs in
        // bindCheckBox.
        chatDisturbFrom.setListener(this);
        chatDisturbTo.setListener(this);

        // Views are bound to stored values in the task's onPreExecute rather than here.
        new SettingsLoadTask(this).execute();
    }

    private void initViews() {
        chatSection = (SectionView) findViewById(R.id.chat_section);
        chatDisturbSection = (SectionView) findViewById(R.id.chat_disturb_section);
        secretSection = (SectionView) findViewById(R.id.secret_section);
        notifySection = (SectionView) findViewById(R.id.notify_section);
        enablePushNotification = (SectionCheckBoxItemView) findViewById(R.id.enable_push_notification);
        chatSound = (SectionCheckBoxItemView) findViewById(R.id.chat_sound);
        chatVibration = (SectionCheckBoxItemView) findViewById(R.id.chat_vibration);
        chatDisturb = (SectionCheckBoxItemView) findViewById(R.id.chat_disturb);
        chatDisturbList = (SectionListView) findViewById(R.id.chat_disturb_list);
        chatDisturbFrom = (SectionTextItemView) findViewById(R.id.chat_disturb_from);
        chatDisturbTo = (SectionTextItemView) findViewById(R.id.chat_disturb_to);
        secretUpdated = (SectionCheckBoxItemView) findViewById(R.id.secret_updated);
        circleSecretCreated = (SectionCheckBoxItemView) findViewById(R.id.circle_secret_created);
        organizationSecretCreated = (SectionCheckBoxItemView) findViewById(R.id.organization_secret_created);
        notifyOnBar = (SectionCheckBoxItemView) findViewById(R.id.notify_on_bar);
        otherCircleSecretCreated = (SectionCheckBoxItemView) findViewById(R.id.other_circle_secret_created);
    }

    @Override
    protected void exitActivity() {
        // Leaving through exitActivity goes through the normal Back handling.
        onBackPressed();
    }

    @Override
    public void onItemClick(SectionTextItemView view) {
        switch (view.getId()) {
            case R.id.chat_disturb_from:
                pickTime(chatDisturbFrom, "chat_disturb_time_from");
                break;
            case R.id.chat_disturb_to:
                pickTime(chatDisturbTo, "chat_disturb_time_to");
                break;
            default:
                // Reached only for text rows other than the two time rows.
                logger.warn("Unsupported SectionTextItemView listener");
        }
    }

    @Override
    public void onCheckedChanged(final SectionCheckBoxItemView view, final boolean checked) {
        // Keys are the same literals stored by bindCheckBox, so identity comparison matches them.
        final String identifier = settingKeysById.get(view.getId());
        // The do-not-disturb switch stays on the device: it is saved at once, the time rows are
        // refreshed, and no request is sent.
        if (identifier == "chat_disturb_settings") {
            pushSettingsStore.saveUserValue(checked, identifier);
            refreshChatDisturbUi();
            return;
        }
        PushSetting setting;
        if (identifier == "enable_push_notify_settings") {
            setting = PushSetting.MESSAGE_PUSH;
        } else if (identifier == "chat_sound_settings") {
            setting = PushSetting.CHAT_PUSH_SOUND;
        } else if (identifier == "chat_vibration_settings") {
            setting = PushSetting.CHAT_PUSH_VIBRATION;
        } else if (identifier == "secret_updated_settings") {
            setting = PushSetting.COMMENT_PUSH;
        } else if (identifier == "secret_created_settings") {
            setting = PushSetting.CIRCLE_SECRET_PUSH;
        } else if (identifier == "organization_secret_created_settings") {
            setting = PushSetting.ORGANIZATION_SECRET_PUSH;
        } else if (identifier == "crowd_secret_created_settings") {
            setting = PushSetting.CROWD_SECRET_PUSH;
        } else if (identifier == "notify_on_bar_settings") {
            setting = PushSetting.DETAIL_TITLE_PUSH;
        } else {
            setting = PushSetting.UNSUPPORTED;
        }
        // Keys outside the list above do nothing further: nothing is saved and the box keeps
        // whatever state the widget gave it.
        if (setting != PushSetting.UNSUPPORTED) {
            // The callback decides the final state. onDone stores the value and confirms the box,
            // while onFailed sets the box to the opposite of checked, undoing the tap. Example:
            // turning sound on and failing leaves the box unchecked and the stored value
            // unchanged.
            getSettingUpdater().setParams(setting, checked, new PushSettingRequest.PushSettingCallback() {
                @Override
                public void onDone() {
                    // Only the master switch shows or hides the other sections, and only after the
                    // request reports done.
                    if (identifier == "enable_push_notify_settings") {
                        setSectionsVisible(checked);
                    }
                    pushSettingsStore.saveUserValue(checked, identifier);
                    view.getCheckBox().setChecked(checked);
                }

                @Override
                public void onFailed() {
                    view.getCheckBox().setChecked(!checked);
                }
            });
        }
    }

    private void initSettingStates() {
        // The master switch defaults to true, so the sections stay visible until a stored false
        // exists.
        setSectionsVisible(pushSettingsStore.getUserValue(boolean.class, "enable_push_notify_settings", true));

        refreshChatDisturbUi();

        // When nothing is stored, every option defaults to on except chat sound. A second call
        // after loading re-reads the store, and the put and setListener simply overwrite the
        // earlier entries for the same ids.
        bindCheckBox(enablePushNotification, "enable_push_notify_settings", true);
        bindCheckBox(chatSound, "chat_sound_settings", false);
        bindCheckBox(chatVibration, "chat_vibration_settings", true);
        bindCheckBox(chatDisturb, "chat_disturb_settings", true);
        bindCheckBox(secretUpdated, "secret_updated_settings", true);
        bindCheckBox(circleSecretCreated, "secret_created_settings", true);
        bindCheckBox(organizationSecretCreated, "organization_secret_created_settings", true);
        bindCheckBox(otherCircleSecretCreated, "crowd_secret_created_settings", true);
        bindCheckBox(notifyOnBar, "notify_on_bar_settings", true);
    }

    private void setSectionsVisible(boolean visible) {
        if (visible) {
            AppUtils.setVisibilityIfChanged(chatSection, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(chatDisturbSection, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(secretSection, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(notifySection, View.VISIBLE);
        } else {
            AppUtils.setVisibilityIfChanged(chatSection, View.GONE);
            AppUtils.setVisibilityIfChanged(chatDisturbSection, View.GONE);
            AppUtils.setVisibilityIfChanged(secretSection, View.GONE);
            AppUtils.setVisibilityIfChanged(notifySection, View.GONE);
        }
    }

    private void refreshChatDisturbUi() {
        // Do-not-disturb defaults to on, with 00:00 to 08:00 when no times are stored. Turning it
        // off hides both time rows.
        if (pushSettingsStore.getUserValue(boolean.class, "chat_disturb_settings", true)) {
            AppUtils.setVisibilityIfChanged(chatDisturbFrom, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(chatDisturbTo, View.VISIBLE);
            chatDisturbFrom.setText(pushSettingsStore.getUserValue(String.class, "chat_disturb_time_from", "00:00"));
            chatDisturbTo.setText(pushSettingsStore.getUserValue(String.class, "chat_disturb_time_to", "08:00"));
        } else {
            AppUtils.setVisibilityIfChanged(chatDisturbFrom, View.GONE);
            AppUtils.setVisibilityIfChanged(chatDisturbTo, View.GONE);
        }

        // Dividers are recomputed after the visibility changes, so the separators match the rows
        // shown.
        chatDisturbList.updateDividers();
    }

    private void bindCheckBox(SectionCheckBoxItemView view, String settingsKey, boolean defaultValue) {
        view.setChecked(pushSettingsStore.getUserValue(boolean.class, settingsKey, defaultValue));
        view.setListener(this);
        settingKeysById.put(view.getId(), settingsKey);
    }

    private void pickTime(final SectionTextItemView view, final String settingsKey) {
        // Expects row text in "hour:minute" form, as written by refreshChatDisturbUi or onTimeSet.
        // For example, "08:00" starts the picker at hour 8, minute 0. Text without a colon or with
        // non-digits throws here.
        String[] time = view.getText().split(":");
        int hour = Integer.valueOf(time[0]);
        int minute = Integer.valueOf(time[1]);

        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // For example, 7 and 5 become "07:05". That stored string is what
                // refreshChatDisturbUi and the next pickTime read back.
                String timeString = formatTwoDigits(hourOfDay) + ":" + formatTwoDigits(minute);
                view.setText(timeString);
                pushSettingsStore.saveUserValue(timeString, settingsKey);
            }
        }, hour, minute, true);
        dialog.show();
    }

    private String formatTwoDigits(int number) {
        String digits = String.valueOf(number);
        // Pads single digits only: 7 becomes "07" and 12 stays "12". Picker hours and minutes
        // never exceed two digits.
        return digits.length() == 1 ? "0" + digits : digits;
    }

    private PushSettingRequest getSettingUpdater() {
        if (settingUpdater == null) {
            settingUpdater = new PushSettingRequest(this);
        }
        return settingUpdater;
    }

    private class SettingsLoadTask extends ApiRequestTask {
        @Override
        public Object call() {
            return fetchSettings();
        }

        protected SettingsLoadTask(Activity context) {
            super(context, true);
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner and binds the cached values, so the screen is usable before the
            // request returns.
            PushNotificationActivity.this.setProgressBarIndeterminateVisibility(true);
            PushNotificationActivity.this.initSettingStates();
        }

        public JsonNode fetchSettings() {
            return httpHelper.getJson("settings", Collections.emptyMap());
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            // The payload goes to the user service first, then the screen is rebound from the
            // store.
            AppModels.getInstance().getUserService().savePushSettings(payload);
            PushNotificationActivity.this.initSettingStates();
        }

        @Override
        protected void onFinally() {
            // Hides the spinner turned on in onPreExecute.
            PushNotificationActivity.this.setProgressBarIndeterminateVisibility(false);
        }
    }
}
