/*
 * Shows whether the password lock is on and starts PasswordLockActivity to turn it on, turn it off
 * or change it. The state comes from the "lock_password" preference and is read again in onResume,
 * so the check box and the change option match what the lock screen saved once it returns. Android
 * toggles the check box before its click handler runs, so the handler works from the state the
 * user saw.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.activity.PasswordLockActivity.PasswordOperationType;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class PasswordLockSettingsActivity extends TrackedRoboActivity {

  @InjectView(R.id.password_lock_title)
  private TextView passwordLockTitleView;
  @InjectView(R.id.password_lock_desc)
  private TextView passwordLockDescView;
  @InjectView(R.id.check_box)
  private CheckBox checkBox;
  @InjectView(R.id.line)
  private View lineView;
  @InjectView(R.id.change_password_lock)
  private TextView changePasswordLockView;

  public static void startFrom(Context context) {
    Intent intent = new Intent(context, PasswordLockSettingsActivity.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_password_lock_settings);
  }

  @Override
  protected void onResume() {
    super.onResume();

    String passwordLock =
        prefHelper.getPublic(String.class, "lock_password", null);
    // A blank stored value counts as no lock, as well as null.
    boolean hasPasswordLock = StringUtils.isNotBlank(passwordLock);

    checkBox.setChecked(hasPasswordLock);
    // The change option and its divider are shown only while a lock exists.
    Utils.setVisibility(lineView, hasPasswordLock ? View.VISIBLE : View.GONE);
    Utils.setVisibility(changePasswordLockView, hasPasswordLock ? View.VISIBLE : View.GONE);
  }

  public void clickOnCheckBox(View view) {
    // The check box has already flipped by this point, so negating it gives the state before the
    // tap. A lock that was on opens CLOSE, and one that was off opens CREATE. The displayed state
    // is set again in onResume from the saved preference.
    boolean preChecked = !checkBox.isChecked();
    PasswordLockActivity
    .startFrom(this,
        preChecked
            ? PasswordOperationType.CLOSE
            : PasswordOperationType.CREATE);
    // Logs the analytics event with "0" when turning the lock off and "1" when turning it on.
    MobclickAgent.onEvent(this, "password_lock", preChecked ? "0" : "1");
  }

  public void clickOnChangePasswordLock(View view) {
    PasswordLockActivity.startFrom(this, PasswordOperationType.CHANGE);
  }
}
