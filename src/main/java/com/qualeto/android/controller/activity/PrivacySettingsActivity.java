/*
 * Privacy settings screen showing the password lock status and offering an account unlink action.
 * The status line is read from the "lock_password" preference in onResume, so it is current after
 * returning from PasswordLockSettingsActivity. Unlinking first checks the stored last_unlink_date
 * through Utils.beforeYesterday. It then either asks for confirmation and posts "unlink", or shows
 * a dialog saying it is not allowed yet. A successful unlink records the time and sets RESULT_OK
 * for the activity that started this one for a result.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.task.HttpAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class PrivacySettingsActivity extends TrackedRoboActivity implements
  SectionTextItemView.TextItemListener {
  @InjectView(R.id.unlink_setting)
  private SectionTextItemView unlinkSettingView;
  @InjectView(R.id.password_lock_status)
  private TextView passwordLockStatusView;

  @Inject
  private DisplayMetrics displayMetrics;

  public static void startFrom(Activity activity) {
    Intent intent = new Intent(activity, PrivacySettingsActivity.class);
    // Started for a result under PRIVACY_SETTINGS_ACTIVITY, so the caller can tell whether an
    // unlink succeeded.
    activity.startActivityForResult(intent, Constants.RequestCode.PRIVACY_SETTINGS_ACTIVITY);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_privacy_settings);
    unlinkSettingView.setListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // update status text.
    String passwordLock =
        prefHelper.getPublic(String.class, "lock_password", null);
    // Blank and missing values both read as disabled, matching PasswordLockSettingsActivity.
    if (StringUtils.isBlank(passwordLock)) {
      passwordLockStatusView.setText(R.string.password_lock_disabled);
    } else {
      passwordLockStatusView.setText(R.string.password_lock_enabled);
    }
  }

  @Override
  public void onItemClick(SectionTextItemView sectionItemView) {
    // Only the unlink item has this listener set in onCreate.
    switch (sectionItemView.getId()) {
    case R.id.unlink_setting:
      unlink();
      break;
    }
  }

  public void clickOnPasswordLock(View view) {
    PasswordLockSettingsActivity.startFrom(this);
  }

  private void unlink() {
    AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
    // 0L is read when no unlink has been recorded. Only the date check decides whether the confirm
    // dialog or the forbidden notice is built; both paths reach builder.show().
    if (Utils.beforeYesterday(prefHelper.getPrivate(long.class,
        "last_unlink_date", 0L))) {
      builder.setMessage(R.string.dialog_message_setting_unlink);
      builder.setNegativeButton(R.string.cancel, null);
      builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          new HttpAsyncTask(PrivacySettingsActivity.this) {
            @Override
            public JsonNode call() throws Exception {
              return httpHelper.post("unlink", Collections.<String, Object> emptyMap());
            }

            @Override
            protected void onDataReceived(JsonNode jsonData, JsonNode jsonExtras) throws Exception {
              // The time is saved only after the server answers with data, so a failed request
              // leaves the next attempt allowed.
              prefHelper.savePrivate(System.currentTimeMillis(),
                  "last_unlink_date");
              contextToast.show(R.string.toast_unlink_success, Toast.LENGTH_SHORT);
              // The result is set but the activity stays open; the caller sees it when the user
              // leaves.
              setResult(RESULT_OK);
            }

            @Override
            protected void onOwnException(Exception e) throws RuntimeException {
              contextToast.show(R.string.toast_unlink_failed, Toast.LENGTH_SHORT);
            }

            @Override
            protected void onClientError(int status, int code, String message) {
              // The server's own message is shown when present; otherwise the parent class handles
              // the client error.
              if (message != null) {
                contextToast.show(message, Toast.LENGTH_SHORT);
              } else {
                super.onClientError(status, code, message);
              }
            }
          }.execute();
        }
      });
    } else {
      builder.setMessage(R.string.dialog_message_setting_unlink_forbidden)
          .setNeutralButton(R.string.default_negative_button_text_only, null);
    }

    builder.show();
  }

}
