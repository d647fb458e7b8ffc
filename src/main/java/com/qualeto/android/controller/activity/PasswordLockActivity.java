/*
 * Runs the numeric lock screen in one of four modes, chosen by the operation type passed in the
 * start intent: create a password, turn the lock off, change it, or check it before the app can be
 * used. Keyboard clicks feed digits into the input view, and the input view calls onInputCompleted
 * once a full password is entered. That callback compares the entry with the stored
 * "lock_password" preference or with the first entry held in tmpPassword, then saves, removes,
 * switches mode or resets the input. In check mode each wrong entry uses up one of five tries;
 * running out, or tapping forgot password, leads to a forced logout.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.PasswordInputView;
import com.qualeto.android.mimi.ui.widgets.PasswordKeyboard;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class PasswordLockActivity extends TrackedRoboActivity implements
    PasswordKeyboard.OnPasswordKeyboardKeyClickListener, PasswordInputView.OnPasswordInputListener {

  /**
   * Number of wrong entries allowed in VALID mode before the logout dialog appears.
   */
  private static final int MAX_PASSWORD_ENTER_TIMES = 5;

  /**
   * Intent extra key for the PasswordOperationType; onCreate reads it without a null check, so
   * every start must set it, as both start methods do.
   */
  public static final String EXTRA_PASSWORD_OPERATION_TYPE = "password_operation_type";

  // extras.
  private PasswordOperationType passwordOperationType;

  // views.
  @InjectView(R.id.password_input)
  private PasswordInputView passwordInputView;
  @InjectView(R.id.password_keyboard)
  private PasswordKeyboard passwordKeyboard;
  @InjectView(R.id.logo)
  private ImageView logoView;
  @InjectView(R.id.title)
  private TextView titleView;

  // others.
  private Handler handler = new Handler();
  /**
   * Counts down in passwordError; only VALID mode changes it.
   */
  private int remainEnterTimes = MAX_PASSWORD_ENTER_TIMES;
  /**
   * First entry in CREATE mode, kept until the confirming second entry; null means the next entry
   * is the first one.
   */
  private String tmpPassword;

  @Inject
  private DisplayMetrics displayMetrics;
  @Inject
  private FileHelper fileHelper;

  /**
   * Each mode carries the string resource used as the window title; VALID has 0 because onCreate
   * never calls setTitle for it.
   */
  public static enum PasswordOperationType {
    CREATE(R.string.title_password_lock_on), CLOSE(R.string.title_password_lock_close), CHANGE(
        R.string.title_password_lock_change), VALID(0);

    private int titleResId;

    private PasswordOperationType(int titleResId) {
      this.titleResId = titleResId;
    }

    public int titleResId() {
      return titleResId;
    }
  }

  public static void startFrom(Context context, PasswordOperationType type) {
    Intent intent = new Intent(context, PasswordLockActivity.class);
    intent.putExtra(EXTRA_PASSWORD_OPERATION_TYPE, type);
    context.startActivity(intent);
  }

  /**
   * Adds FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an Activity.
   */
  public static void startFromApplication(Context context, PasswordOperationType type) {
    Intent intent = new Intent(context, PasswordLockActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(EXTRA_PASSWORD_OPERATION_TYPE, type);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    passwordOperationType =
        (PasswordOperationType) getIntent().getExtras().get(EXTRA_PASSWORD_OPERATION_TYPE);

    // requestWindowFeature must run before setContentView, so VALID mode sets up its window with
    // no title bar first; other modes show their title.
    if (passwordOperationType == PasswordOperationType.VALID) {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.activity_password_lock);
    } else {
      setContentView(R.layout.activity_password_lock);
      setTitle(passwordOperationType.titleResId());
    }

    // Only VALID mode shows the forgot-password key and the logo.
    passwordKeyboard.setForgetPasswordVisible(passwordOperationType == PasswordOperationType.VALID);
    logoView.setVisibility(passwordOperationType == PasswordOperationType.VALID ? View.VISIBLE
        : View.GONE);

    passwordInputView.setOnPasswordInputListener(this);
    passwordKeyboard.setOnPasswordKeyboardKeyClickListener(this);

    // default.
    changeTitle(passwordOperationType, false);
  }

  /**
   * Shows the hint for the current step; different is true when the last entry was rejected. In
   * CREATE mode the hint becomes the confirm prompt once tmpPassword is set, and the mismatch text
   * after a failed confirmation.
   */
  private void changeTitle(PasswordOperationType type, boolean different) {
    if (type == PasswordOperationType.CREATE) {
      if (different) {
        titleView.setText(R.string.hint_input_password_status_3);
      } else {
        if (tmpPassword == null) {
          titleView.setText(R.string.hint_input_password_status_1);
        } else {
          titleView.setText(R.string.hint_input_password_status_2);
        }
      }

    } else if (type == PasswordOperationType.CLOSE) {
      if (different) {
        titleView.setText(R.string.hint_input_password_status_5);
      } else {
        titleView.setText(R.string.hint_input_password_status_4);
      }

    } else if (type == PasswordOperationType.CHANGE) {
      if (different) {
        titleView.setText(R.string.hint_input_password_status_5);
      } else {
        titleView.setText(R.string.hint_input_password_status_6);
      }
    } else if (type == PasswordOperationType.VALID) {
      if (different) {
        titleView.setText(R.string.hint_input_password_status_5);
      } else {
        titleView.setText(R.string.hint_input_password_status_4);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // In VALID mode Back sends the whole task to the background instead of finishing, so the lock
    // is not dismissed and the screens behind it stay covered.
    if (passwordOperationType == PasswordOperationType.VALID) {
      moveTaskToBack(true);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onDigitClick(int password) {
    passwordInputView.addDigit(password);
  }

  @Override
  public void onForgetPasswordClick() {
    // Confirming this dialog logs the user out; cancelling does nothing.
    AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
    builder.setMessage(R.string.dialog_message_forgot_password_lock);
    builder.setNegativeButton(R.string.cancel, null);
    builder.setPositiveButton(R.string.dialog_button_forgot_password_lock_confirm,
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        logout();
      }
    });
    builder.show();
  }

  @Override
  public void onDeleteClick() {
    passwordInputView.removeDigit();
  }

  @Override
  public void onInputCompleted(String passwords) {
    // CREATE: the first entry is held, and a matching second entry is saved. A mismatch clears
    // tmpPassword, so the user starts again from the first entry, not only the confirmation.
    if (passwordOperationType == PasswordOperationType.CREATE) {
      if (tmpPassword == null) {
        tmpPassword = passwords;
        resetPasswordInputView(false);
        changeTitle(passwordOperationType, false);
      } else if (StringUtils.equals(passwords, tmpPassword)) {
        prefHelper.savePublic(passwords, "lock_password");
        setResult(RESULT_OK);
        finish();
      } else {
        tmpPassword = null;
        resetPasswordInputView(true);
        changeTitle(passwordOperationType, true);
      }
    } else if (passwordOperationType == PasswordOperationType.CLOSE) {
      // CLOSE removes the stored password only when the entry matches it. Any mismatch just resets
      // the input and has no try limit.
      String lockPassword =
          prefHelper.getPublic(String.class, "lock_password", null);
      if (StringUtils.equals(passwords, lockPassword)) {
        prefHelper.removePublic("lock_password");
        setResult(RESULT_OK);
        finish();
      } else {
        resetPasswordInputView(true);
        changeTitle(passwordOperationType, true);
      }
    } else if (passwordOperationType == PasswordOperationType.CHANGE) {
      String lockPassword =
          prefHelper.getPublic(String.class, "lock_password", null);
      // CHANGE first checks the current password, then moves into CREATE mode. tmpPassword is
      // still null here, so the new password must be entered and then confirmed.
      if (StringUtils.equals(passwords, lockPassword)) {
        resetPasswordInputView(false);
        passwordOperationType = PasswordOperationType.CREATE;
        changeTitle(passwordOperationType, false);
      } else {
        resetPasswordInputView(true);
        changeTitle(passwordOperationType, true);
      }
    } else if (passwordOperationType == PasswordOperationType.VALID) {
      String lockPassword =
          prefHelper.getPublic(String.class, "lock_password", null);
      // VALID finishes with no result on a match; a miss also counts against the tries.
      if (StringUtils.equals(passwords, lockPassword)) {
        finish();
      } else {
        resetPasswordInputView(true);
        changeTitle(passwordOperationType, true);
        passwordError();
      }
    }
  }

  @Override
  public void onEmpty() {
    passwordKeyboard.setDeleteEnabled(false);
  }

  /**
   * Clearing runs 150 ms later, so the completed entry stays drawn briefly before it is cleared
   * and, on error, shaken.
   */
  private void resetPasswordInputView(final boolean error) {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        passwordInputView.clear();
        passwordKeyboard.setDeleteEnabled(false);
        if (error) {
          passwordInputView.shake();
        }
      }
    }, 150);
  }

  /**
   * Example: starting at 5, the fifth wrong entry brings the count to 0 and shows the logout
   * dialog. Because the check is <= 0, any later miss shows it again.
   */
  private void passwordError() {
    remainEnterTimes--;

    if (remainEnterTimes <= 0) {
      AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
      builder.setMessage(R.string.dialog_message_input_password_times);
      builder.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          logout();
        }
      });
      // The dialog cannot be cancelled, so its only way out is confirming the logout.
      builder.setCancelable(false);
      builder.show();
    }
  }

  private void logout() {
    new ProgressAsyncTask(this, R.string.logging_out) {
      @Override
      public JsonNode call() throws Exception {
        // The logout request carries the push client id when one can be read; otherwise it is sent
        // with no parameters.
        Map<String, Object> httpParams = new HashMap<String, Object>();

        try {
          PushService.MqttConf mqttCfg =
              fileHelper.readPrivate("mqtt", PushService.MqttConf.class);

          if (mqttCfg != null && mqttCfg.getClientId() != null) {
            httpParams.put("pushId", mqttCfg.getClientId());
          }
        } catch (Exception e) {
          logger.warn("mqtt cache file is broken!", e);
        }

        return httpHelper.post("logout", httpParams);
      }

      @Override
      protected void onFinally() throws RuntimeException {
        // Local logout happens here rather than in call: it sets the close_password_lock flag,
        // calls Utils.logout and closes the lock screen.
        prefHelper.savePublic(true, "close_password_lock");
        Utils.logout();
        PasswordLockActivity.this.finish();
      };
    }.execute();
  }
}
