/*
 * Presents the settings menu: a list of rows that open other screens, check for updates, clear the
 * cache or log out. Each row's clicks come back to the activity's onItemClick, which dispatches on
 * the row's view id. The update row shows either the installed version or a "New" badge, depending
 * on whether settingsStore holds a latest_version_name. A preference listener redraws that row
 * when the key changes. Logging out posts to the server first and clears local state only after a
 * response. Any RESULT_OK from a child screen is passed on as this screen's result.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.task.AppUpdateCheckRequest;
import com.qualeto.android.mimi.task.ClearCacheTask;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.push.PushService;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.authenticator.ChangePasswordActivity;
import com.qualeto.android.mimi.ui.activities.authenticator.ChangePhoneNumberActivity;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsActivity extends BaseMimiActivity implements SectionTextItemView.TextItemListener {
    private static final Logger logger = LoggerFactory.getLogger(SettingsActivity.class);

    private UserService userService;
    private FileCache localCache;
    private String versionName;

    private SectionTextItemView privacyItem;
    private SectionTextItemView changePasswordItem;
    private SectionTextItemView blockedUserItem;
    private SectionTextItemView feedbackItem;
    private SectionTextItemView checkUpdateItem;
    private SectionTextItemView logoutItem;
    private SectionTextItemView changePhoneItem;
    private SectionTextItemView clearCacheItem;

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * CLEAR_TOP reuses an existing SettingsActivity in the task instead of stacking a second one,
     * and the caller gets the result under SETTINGS_ACTIVITY.
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(intent, Constants.RequestCode.SETTINGS_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // userService is stored here but not used anywhere else in this activity.
        userService = AppModels.getInstance().getUserService();

        setContentView(R.layout.activity_settings);

        initViews();

        localCache = AppModels.getInstance().getFileCache();

        privacyItem.setListener(this);
        changePasswordItem.setListener(this);
        blockedUserItem.setListener(this);
        feedbackItem.setListener(this);
        checkUpdateItem.setListener(this);
        logoutItem.setListener(this);
        changePhoneItem.setListener(this);
        clearCacheItem.setListener(this);

        // Looks up this app's own package, so NameNotFoundException is not expected; if it is ever
        // thrown it is rethrown unchecked and onCreate fails.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = getString(R.string.settings_version_current, info.versionName);
            updateVersionLabel();
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Only the latest_version_name key matters here, so the badge changes as soon as an update
        // check stores or clears it.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("latest_version_name".equals(key)) {
                    updateVersionLabel();
                }
            }
        };
        settingsStore.addListener(preferenceListener);

        updateVersionLabel();
    }

    private void initViews() {
        privacyItem = (SectionTextItemView) findViewById(R.id.privacy_setting);
        changePasswordItem = (SectionTextItemView) findViewById(R.id.change_password_setting);
        blockedUserItem = (SectionTextItemView) findViewById(R.id.blocked_user_setting);
        feedbackItem = (SectionTextItemView) findViewById(R.id.feedback_setting);
        checkUpdateItem = (SectionTextItemView) findViewById(R.id.check_update_setting);
        logoutItem = (SectionTextItemView) findViewById(R.id.logout_setting);
        changePhoneItem = (SectionTextItemView) findViewById(R.id.change_phone_number_setting);
        clearCacheItem = (SectionTextItemView) findViewById(R.id.clear_cache);
    }

    /**
     * Routes the base class's exit hook through the normal back handling.
     */
    @Override
    protected void exitActivity() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onCreate that failed before the listener was created, for
        // example on the version lookup above.
        if (preferenceListener != null) {
            settingsStore.removeListener(preferenceListener);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(SectionTextItemView textItemView) {
        // Each row is told apart by its layout id. A row whose listener is set to this activity
        // but which has no case here falls to the warning.
        switch (textItemView.getId()) {
            case R.id.privacy_setting:
                PrivacySettingsActivity.start(this);
                break;
            case R.id.blocked_user_setting:
                BlockedUserSecretActivity.start(this);
                break;
            case R.id.feedback_setting:
                FeedbackActivity.start(this);
                break;
            case R.id.check_update_setting:
                new AppUpdateCheckRequest(this, false).execute();
                break;
            case R.id.clear_cache:
                // Clearing the cache runs as a task rather than directly in the click handler.
                new ClearCacheTask(this).execute();
                break;
            case R.id.change_phone_number_setting:
                ChangePhoneNumberActivity.start(this);
                break;
            case R.id.change_password_setting:
                ChangePasswordActivity.start(this);
                break;
            case R.id.logout_setting:
                showLogoutDialog();
                break;
            default: {
                logger.warn("Forgot to handle this case?");
            }
        }
    }

    /**
     * Text size and gravity are set again on every call. The badge path sets white text, 4 dp side
     * padding and a background; the version path resets the text colour and removes the
     * background. If the branch styling is moved, switching between the two states would leave
     * stale styling behind.
     */
    private void updateVersionLabel() {
        checkUpdateItem.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.f);
        checkUpdateItem.getTextView().setGravity(Gravity.CENTER);
        // Any stored non-null value counts as an update being available; the value itself is not
        // shown.
        if (settingsStore.getDeviceValue(String.class, "latest_version_name", null) != null) {
            checkUpdateItem.setText("New");
            checkUpdateItem.getTextView().setTextColor(getResources().getColor(android.R.color.white));
            checkUpdateItem.getTextView().setPadding(AppUtils.dpToPx(displayMetrics, 4.0f), 0, AppUtils.dpToPx(displayMetrics, 4.0f), 0);
            AppUtils.setBackgroundResourceKeepPadding(checkUpdateItem.getTextView(), R.drawable.ic_unread_count_bg);
        } else {
            checkUpdateItem.setText(versionName);
            checkUpdateItem.getTextView().setTextColor(getResources().getColor(R.color.preference_summary));
            checkUpdateItem.getTextView().setBackgroundDrawable(null);
        }
    }

    private void showLogoutDialog() {
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
        builder.setMessage(R.string.logout_message);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ActivityTask(SettingsActivity.this, R.string.logging_out) {

                    @Override
                    public Object call() {
                        return buildRequest();
                    }

                    // The push client id is sent only when the cached mqtt config exists and has
                    // one. A cache that cannot be read is logged and logout goes on without
                    // pushId, so a broken cache cannot block logout.
                    public JsonNode buildRequest() {
                        Map<String, Object> payload = new HashMap<String, Object>();
                        try {
                            PushService.MqttConf mqttConf = SettingsActivity.this.localCache.readAs("mqtt", PushService.MqttConf.class);
                            if (mqttConf != null && mqttConf.getClientId() != null) {
                                payload.put("pushId", mqttConf.getClientId());
                            }
                        } catch (Exception e) {
                            logger.warn("mqtt cache file is broken!", e);
                        }

                        // Posts the form to the "logout" endpoint; its response drives onPayload
                        // below.
                        return httpHelper.postForm("logout", payload);
                    }

                    // Local logout and navigation happen only after the server response reaches
                    // onPayload; this screen is then closed.
                    @Override
                    protected void onPayload(JsonNode payload, JsonNode extras) {
                        AppUtils.logoutAndNavigate();
                        SettingsActivity.this.finish();
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Any child screen that returns RESULT_OK marks this screen's own result as OK, so the caller
     * started through start() learns that something changed below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }
    }
}
