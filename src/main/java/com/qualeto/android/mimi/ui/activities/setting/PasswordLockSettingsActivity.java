/*
 * Shows whether the app lock is on and starts PasswordLockActivity to turn it on, turn it off or
 * change it. onResume reads the stored "lock_password" each time, so the checkbox and the change
 * row reflect what the lock screen saved once the user returns.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventReporter;

import org.apache.commons.lang3.StringUtils;

public class PasswordLockSettingsActivity extends BaseMimiActivity {
    private TextView lockTitle;
    private TextView lockDesc;
    private View line;
    private TextView changePasswordLockView;
    private CheckBox checkBox;

    public static void start(Context context) {
        context.startActivity(new Intent(context, PasswordLockSettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_lock_settings);
        initViews();
    }

    private void initViews() {
        lockTitle = (TextView) findViewById(R.id.password_lock_title);
        lockDesc = (TextView) findViewById(R.id.password_lock_desc);
        checkBox = (CheckBox) findViewById(R.id.check_box);
        line = findViewById(R.id.line);
        changePasswordLockView = (TextView) findViewById(R.id.change_password_lock);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any non-blank stored password counts as enabled, and a null or blank value counts as
        // disabled.
        boolean enable = StringUtils.isNotBlank(settingsStore.getDeviceValue(String.class, "lock_password", null));
        checkBox.setChecked(enable);
        // The change-password row and its divider are shown only while a password exists.
        AppUtils.setVisibilityIfChanged(line, enable ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilityIfChanged(changePasswordLockView, enable ? View.VISIBLE : View.GONE);
    }

    public void clickOnCheckBox(View v) {
        // The branch uses the box state at click time. Read as unchecked, enable is true, CLOSE
        // mode starts and "0" is reported. Read as checked, CREATE starts and "1" is reported.
        // onResume resets the box from storage, so a cancelled flow leaves it matching the stored
        // state.
        boolean enable = !checkBox.isChecked();
        PasswordLockActivity.start(PasswordLockSettingsActivity.this, enable ? PasswordLockActivity.PasswordLockMode.CLOSE : PasswordLockActivity.PasswordLockMode.CREATE);
        EventReporter.reportEventWithValue(EventReporter.TrackEvent.PASSWORD_LOCK, enable ? "0" : "1");
    }

    public void clickOnChangePasswordLock(View v) {
        PasswordLockActivity.start(PasswordLockSettingsActivity.this, PasswordLockActivity.PasswordLockMode.CHANGE);
    }
}
