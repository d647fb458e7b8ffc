/*
 * Privacy settings screen that shows the app-lock status, opens the lock settings and offers an
 * account unlink. The unlink offer depends on AppUtils.isOlderThanOneDay applied to the stored
 * "last_unlink_date". It shows either a confirmation that posts to the "unlink" endpoint, or a
 * message with a single dismiss button. The screen is started for result, and a successful unlink
 * sets RESULT_OK for the caller.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.util.Constants;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class PrivacySettingsActivity extends BaseMimiActivity implements SectionTextItemView.TextItemListener {
    private TextView passwordLockStatus;
    private SectionTextItemView unlinkSetting;

    public static void start(Activity context) {
        // Takes an Activity rather than a Context because startActivityForResult is an Activity
        // method.
        context.startActivityForResult(new Intent(context, PrivacySettingsActivity.class), Constants.RequestCode.PRIVACY_SETTINGS_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);
        initViews();
        unlinkSetting.setListener(this);
    }

    private void initViews() {
        passwordLockStatus = (TextView) findViewById(R.id.password_lock_status);
        unlinkSetting = (SectionTextItemView) findViewById(R.id.unlink_setting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so the status text updates after returning from the lock
        // settings. A blank or absent value shows as disabled.
        if (StringUtils.isBlank(settingsStore.getDeviceValue(String.class, "lock_password", null))) {
            passwordLockStatus.setText(R.string.password_lock_disabled);
        } else {
            passwordLockStatus.setText(R.string.password_lock_enabled);
        }
    }

    @Override
    public void onItemClick(SectionTextItemView view) {
        // Only the unlink row is handled; clicks from other ids are ignored.
        switch (view.getId()) {
            case R.id.unlink_setting:
                showUnlinkDialog();
                break;
            default:
                break;
        }
    }

    public void clickOnPasswordLock(View v) {
        PasswordLockSettingsActivity.start(PrivacySettingsActivity.this);
    }

    private void showUnlinkDialog() {
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(PrivacySettingsActivity.this, displayMetrics, eventBus);
        // The stored value is a millisecond timestamp written in onPayload, and it defaults to 0L
        // when no unlink has been recorded for this user.
        if (AppUtils.isOlderThanOneDay(settingsStore.getUserValue(long.class, "last_unlink_date", 0L))) {
            builder
                    .setMessage(R.string.dialog_message_setting_unlink)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ApiRequestTask(PrivacySettingsActivity.this) {
                                @Override
                                public Object call() {
                                    return buildBody();
                                }

                                public JsonNode buildBody() {
                                    // Unlink sends an empty form, and the response is used only to
                                    // tell success from failure.
                                    return httpHelper.postForm("unlink", Collections.emptyMap());
                                }

                                @Override
                                protected void onPayload(JsonNode payload, JsonNode extras) {
                                    // The time is recorded only on success, so a failed attempt
                                    // does not start the waiting period. RESULT_OK is delivered
                                    // whenever this screen later finishes.
                                    settingsStore.saveUserValue(System.currentTimeMillis(), "last_unlink_date");
                                    toast.showResText(R.string.toast_unlink_success, Toast.LENGTH_SHORT);
                                    PrivacySettingsActivity.this.setResult(RESULT_OK);
                                }

                                @Override
                                protected void onFailure(Exception e) {
                                    // On failure, neither the date nor the result changes, so the
                                    // user can retry at once.
                                    toast.showResText(R.string.toast_unlink_failed, Toast.LENGTH_SHORT);
                                }
                            }.execute();
                        }
                    });
        } else {
            // Too soon since the last unlink: one neutral button that only closes the dialog.
            builder
                    .setMessage(R.string.dialog_message_setting_unlink_forbidden)
                    .setNeutralButton(R.string.default_negative_button_text_only, null);
        }
        builder.show();
    }
}
