/*
 * Shows a non-cancelable two-button confirmation dialog as soon as it is constructed, configured
 * through its nested Builder. The positive button stores true under the permission key in user
 * preferences and calls onPositive. The negative button only calls onNegative. Optional tracking
 * events are reported when the dialog appears and when either button is pressed.
 */
package com.qualeto.android.mimi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.EventReporter.TrackEvent;

/**
 * 系统确认对话框，用于用户确认授权，确认后会标记为已显示属性值
 */
public class ConfirmDialog {

  /**
   * Instance field taken from the AppModels singleton before the constructor body runs.
   */
  private PreferenceStore preferences = AppModels.getInstance().getPreferenceStore();

  private final int titleRes;
  private final int messageRes;
  private final int negativeButtonRes;
  private final String permissionKey;

  /**
   * Not final because each button clears it after use, so at most one of onPositive or onNegative
   * fires per dialog.
   */
  private ConfirmCallback callback;

  /**
   * Building the object is enough to display the dialog; there is no separate show call. Resource
   * ids never set on the Builder stay 0.
   */
  public ConfirmDialog(final Builder builder) {
    titleRes = builder.titleRes;
    messageRes = builder.messageRes;
    permissionKey = builder.permissionKey;
    negativeButtonRes = builder.negativeButtonRes;
    this.callback = builder.callback;

    // 触发显示事件
    if (builder.shownEvent != null) {
      EventReporter.onEvent(builder.shownEvent);
    }

    ThemedAlertDialogBuilder dialogBuilder = new ThemedAlertDialogBuilder(builder.context, builder.metrics, builder.eventBus);
    dialogBuilder.setTitle(titleRes);
    dialogBuilder.setMessage(messageRes);
    dialogBuilder.setNegativeButton(negativeButtonRes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (builder.negativeEvent != null) {
          EventReporter.onEvent(builder.negativeEvent);
        }

        // Declining writes no preference, so the permission key stays unset and
        // PrePermissionHelper will show the prompt again on its next call.
        if (callback != null) {
          callback.onNegative();
          callback = null;
        }
      }
    });

    // The positive label is the same fixed string for every dialog; only title, message and
    // negative label come from the Builder.
    dialogBuilder.setPositiveButton(R.string.pre_permission_dialog_positive_btn, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (builder.positiveEvent != null) {
          EventReporter.onEvent(builder.positiveEvent);
        }

        // 标记为已显示
        preferences.saveUserValue(true, permissionKey);
        if (callback != null) {
          callback.onPositive();
          callback = null;
        }
      }
    });

    AlertDialog dialog = dialogBuilder.create();
    // Back presses and outside touches cannot dismiss it, so the user must pick a button and one
    // callback method runs.
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  public interface ConfirmCallback {

    /**
     * 确认后，需要进行的操作
     */
    void onPositive();

    /**
     * 拒绝后，需要进行的操作
     */
    void onNegative();
  }

  /**
   * Collects settings for ConfirmDialog; context, metrics and eventBus go to
   * ThemedAlertDialogBuilder, and any of the three events may be null to skip reporting.
   */
  public static class Builder {

    private Context context;
    private DisplayMetrics metrics;
    private EventBus eventBus;

    private int titleRes;
    private int messageRes;
    private int negativeButtonRes;

    private String permissionKey;
    private ConfirmCallback callback;

    private TrackEvent shownEvent;
    private TrackEvent negativeEvent;
    private TrackEvent positiveEvent;

    public Builder(Context context, DisplayMetrics metrics, EventBus eventBus) {
      this.context = context;
      this.metrics = metrics;
      this.eventBus = eventBus;
    }

    public Builder setTitleRes(int titleRes) {
      this.titleRes = titleRes;
      return this;
    }

    public Builder setMessageRes(int messageRes) {
      this.messageRes = messageRes;
      return this;
    }

    public Builder setNegativeButtonRes(int negativeButtonRes) {
      this.negativeButtonRes = negativeButtonRes;
      return this;
    }

    public Builder setPermissionKey(String permissionKey) {
      this.permissionKey = permissionKey;
      return this;
    }

    public Builder setEvents(TrackEvent shownEvent, TrackEvent negativeEvent, TrackEvent positiveEvent) {
      this.shownEvent = shownEvent;
      this.negativeEvent = negativeEvent;
      this.positiveEvent = positiveEvent;

      return this;
    }

    public Builder setCallback(ConfirmCallback callback) {
      this.callback = callback;
      return this;
    }

    /**
     * Returns the new dialog, which is already showing.
     */
    public ConfirmDialog build() {
      return new ConfirmDialog(this);
    }
  }
}
