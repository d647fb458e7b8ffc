/*
 * Runs a numeric lock screen in one of four modes passed in the launching Intent: creating a
 * password with a confirmation entry, removing it, changing it after checking the old one, or
 * unlocking the app. Digits tapped on the PasswordKeyboard go into the PasswordInputView, which
 * calls onInputCompleted with the full entry. That method compares the entry with the
 * "lock_password" device value in settingsStore, then finishes, moves to the next step, or clears
 * the input and updates the hint. The mode field can change: the change flow switches it to CREATE
 * once the old password matches. Repeated wrong entries, or confirming the forgot-password dialog,
 * lead to a server logout.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.push.PushService;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.PasswordInputView;
import com.qualeto.android.mimi.ui.widgets.PasswordKeyboard;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PasswordLockActivity extends BaseMimiActivity implements
        PasswordInputView.OnPasswordInputListener,
        PasswordKeyboard.OnPasswordKeyboardKeyClickListener {
    private TextView title;
    private PasswordInputView passwordInput;
    private PasswordKeyboard passwordKeyboard;
    private ImageView logo;
    /**
     * Read from the Intent in onCreate. CHANGE is replaced by CREATE once the old password
     * matches, so updateHint and onInputCompleted always see the current step.
     */
    private PasswordLockMode operationType;
    /**
     * Holds the first entry while a password is being created. Null means the next entry is the
     * first one, and a mismatched confirmation sets it back to null.
     */
    private String firstPassword;
    /**
     * Created on the thread that builds the activity, so the delayed resets run on the UI thread.
     */
    private Handler handler = new Handler();
    private FileCache cache;
    /**
     * Counted down by onWrongPassword. The fifth wrong entry in CHANGE or VALID mode brings it to
     * zero and forces the logout dialog.
     */
    private int remainingTries = 5;

    /**
     * The mode travels as a Serializable enum extra under "password_operation_type", and onCreate
     * reads it back under the same key.
     */
    public static void start(Context context, PasswordLockMode operationType) {
        Intent intent = new Intent(context, PasswordLockActivity.class);
        intent.putExtra("password_operation_type", operationType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cache = AppModels.getInstance().getFileCache();
        // Requires an Intent built by start, because getExtras() returns null on an Intent that
        // has no extras.
        operationType = (PasswordLockMode) getIntent().getExtras().get("password_operation_type");
        if (operationType == PasswordLockMode.VALID) {
            // Window features must be requested before setContentView. The unlock screen drops its
            // title bar here, while other modes keep it and show their mode's title.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_password_lock);
        } else {
            setContentView(R.layout.activity_password_lock);
            setTitle(operationType.getTitleResId());
        }
        initViews();
        // The forgot-password key and the logo appear only on the unlock screen.
        passwordKeyboard.setForgetPasswordVisible(operationType == PasswordLockMode.VALID);
        logo.setVisibility(operationType == PasswordLockMode.VALID ? View.VISIBLE : View.GONE);
        passwordInput.setOnPasswordInputListener(this);
        passwordKeyboard.setOnPasswordKeyboardKeyClickListener(this);
        // In CREATE, firstPassword is still null at this point, so the first-entry prompt is
        // shown.
        updateHint(operationType, false);
    }

    private void initViews() {
        logo = (ImageView) findViewById(R.id.logo);
        title = (TextView) findViewById(R.id.title);
        passwordInput = (PasswordInputView) findViewById(R.id.password_input);
        passwordKeyboard = (PasswordKeyboard) findViewById(R.id.password_keyboard);
    }

    /**
     * Picks the prompt from the mode and from whether the last entry failed. CREATE shows status 1
     * before the first entry, 2 while waiting for confirmation and 3 after a mismatch. CLOSE and
     * VALID share 4 and 5, and CHANGE shows 6, reusing 5 on error.
     */
    private void updateHint(PasswordLockMode operationType, boolean error) {
        if (operationType == PasswordLockMode.CREATE) {
            if (error) {
                title.setText(R.string.hint_input_password_status_3);
            } else {
                if (firstPassword == null) {
                    title.setText(R.string.hint_input_password_status_1);
                } else {
                    title.setText(R.string.hint_input_password_status_2);
                }
            }
        } else if (operationType == PasswordLockMode.CLOSE) {
            if (error) {
                title.setText(R.string.hint_input_password_status_5);
            } else {
                title.setText(R.string.hint_input_password_status_4);
            }
        } else if (operationType == PasswordLockMode.CHANGE) {
            if (error) {
                title.setText(R.string.hint_input_password_status_5);
            } else {
                title.setText(R.string.hint_input_password_status_6);
            }
        } else if (operationType == PasswordLockMode.VALID) {
            if (error) {
                title.setText(R.string.hint_input_password_status_5);
            } else {
                title.setText(R.string.hint_input_password_status_4);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The unlock screen cannot be dismissed with Back. The whole task goes to the background
        // instead, so the activity underneath stays hidden.
        if (operationType == PasswordLockMode.VALID) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDigitClick(int digit) {
        passwordInput.addDigit(digit);
    }

    @Override
    public void onForgetPasswordClick() {
        // Confirming runs logout(); Cancel only closes the dialog.
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(PasswordLockActivity.this, displayMetrics, eventBus);
        builder.setMessage(R.string.dialog_message_forgot_password_lock);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_button_forgot_password_lock_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        builder.show();
    }

    @Override
    public void onDeleteClick() {
        passwordInput.removeDigit();
    }

    @Override
    public void onInputCompleted(String password) {
        // Example: entering "1234" then "1234" saves the password and returns RESULT_OK. Entering
        // "1234" then "4321" clears firstPassword, shakes the input and starts again from the
        // first-entry prompt.
        if (operationType == PasswordLockMode.CREATE) {
            if (firstPassword == null) {
                firstPassword = password;
                delayInputReset(false);
                updateHint(operationType, false);
            } else {
                if (StringUtils.equals(password, firstPassword)) {
                    // Stored as a device value, which CLOSE, CHANGE and VALID compare against and
                    // the settings screens test with isNotBlank.
                    settingsStore.saveDeviceValue(password, "lock_password");
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    firstPassword = null;
                    delayInputReset(true);
                    updateHint(operationType, true);
                }
            }
        } else if (operationType == PasswordLockMode.CLOSE) {
            // A mismatch here resets the input and shows the error hint but does not call
            // onWrongPassword, so it does not use up remainingTries.
            if (StringUtils.equals(password, settingsStore.getDeviceValue(String.class, "lock_password", null))) {
                settingsStore.removeDeviceValue("lock_password");
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                delayInputReset(true);
                updateHint(operationType, true);
            }
        } else if (operationType == PasswordLockMode.CHANGE) {
            if(StringUtils.equals(password, settingsStore.getDeviceValue(String.class, "lock_password", null))) {
                delayInputReset(false);
                // With firstPassword still null, the next two entries go through the
                // create-and-confirm path, which saves the new password and finishes.
                operationType = PasswordLockMode.CREATE;
                updateHint(operationType, false);
            } else {
                delayInputReset(true);
                updateHint(operationType, true);
                onWrongPassword();
            }
        } else if (operationType == PasswordLockMode.VALID) {
            if (StringUtils.equals(password, settingsStore.getDeviceValue(String.class, "lock_password", null))) {
                // Unlocking only finishes this activity, without setting a result, which uncovers
                // whatever it was started over.
                finish();
            } else {
                delayInputReset(true);
                updateHint(operationType, true);
                onWrongPassword();
            }
        }
    }

    @Override
    public void onEmpty() {
        // An empty entry has nothing to delete.
        passwordKeyboard.setDeleteEnabled(false);
    }

    /**
     * Clearing waits 150 ms on the handler, so the entry just completed stays on screen briefly.
     * Delete is disabled because the input is empty afterwards, and a wrong entry also shakes the
     * field.
     */
    private void delayInputReset(final boolean error) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PasswordLockActivity.this.passwordInput.clear();
                PasswordLockActivity.this.passwordKeyboard.setDeleteEnabled(false);
                if (error) {
                    PasswordLockActivity.this.passwordInput.shake();
                }
            }
        }, 150);
    }

    // After too many wrong attempts the user is forced to log out.
    private void onWrongPassword() {
        // Pre-decrement from 5: wrong entries leave 4, 3, 2 and 1, and the fifth reaches 0 and
        // shows the dialog. Any further wrong entry goes below zero and shows it again.
        if (--remainingTries <= 0) {
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(PasswordLockActivity.this, displayMetrics, eventBus);
            builder.setMessage(R.string.dialog_message_input_password_times);
            builder.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logout();
                }
            });
            // The dialog is not cancelable and has only the neutral button, so it can be closed
            // only by confirming the logout.
            builder.setCancelable(false);
            builder.show();
        }
    }

    private void logout() {
        new ActivityTask(this, R.string.logging_out) {
            @Override
            public Object call() {
                return buildBody();
            }

            public JsonNode buildBody() {
                Map<String, Object> body = new HashMap<String, Object>();
                try {
                    // The logout form carries the cached MQTT client id as pushId, but only when
                    // the "mqtt" cache entry reads back with a non-null id.
                    PushService.MqttConf mqttConf = PasswordLockActivity.this.cache.readAs("mqtt", PushService.MqttConf.class);
                    if (mqttConf != null && mqttConf.getClientId() != null) {
                        body.put("pushId", mqttConf.getClientId());
                    }
                } catch (Exception e) {
                    // An unreadable cache entry is only logged, and the logout request is still
                    // posted without pushId.
                    logger.warn("mqtt cache file is broken!", e);
                }
                return httpHelper.postForm("logout", body);
            }

            @Override
            protected void onFinally() {
                // Sets the close_password_lock device flag before AppUtils logs out and navigates
                // away, then closes this screen.
                settingsStore.saveDeviceValue(true, "close_password_lock");
                AppUtils.logoutAndNavigate();
                PasswordLockActivity.this.finish();
            }
        }.execute();
    }

    public enum PasswordLockMode {
        CREATE(R.string.title_password_lock_on),
        CLOSE(R.string.title_password_lock_close),
        CHANGE(R.string.title_password_lock_change),
        /**
         * VALID has title resource 0 because onCreate calls setTitle only for the other modes.
         */
        VALID(0);

        private int titleResId;

        PasswordLockMode(int titleResId) {
            this.titleResId = titleResId;
        }

        public int getTitleResId() {
            return titleResId;
        }
    }
}
