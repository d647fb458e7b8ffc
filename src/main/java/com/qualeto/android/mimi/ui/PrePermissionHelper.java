/*
 * Gates location and contact prompts on per-user preference flags. Each show method first checks
 * its flag. When the flag is true, the callback's onPositive runs at once and no dialog appears.
 * Otherwise a ConfirmDialog is built with the same key. Only its positive button sets the flag, so
 * a declined prompt comes back on the next call.
 */
package com.qualeto.android.mimi.ui;

import android.content.Context;
import android.util.DisplayMetrics;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.ConfirmDialog.ConfirmCallback;
import com.qualeto.android.mimi.util.EventReporter.TrackEvent;

/**
 * 提供pre permission的操作方法及状态查询
 */
public class PrePermissionHelper {

  /**
   * Read from the AppModels singleton when the class loads, so AppModels must be ready first.
   */
  private static final PreferenceStore preferences = AppModels.getInstance().getPreferenceStore();


  // ########################## service prompt & permission ##################################
  public static boolean isLocationPromptShown() {
    return readPromptFlag("pre_permission_location");
  }

  public static void showLocationPrompt(Context context, DisplayMetrics metrics, EventBus eventBus,
                                        ConfirmCallback callback) {
    showLocationPromptWithActions(context, metrics, eventBus,
      TrackEvent.PRE_PERMISSION_LOCATION_SHOW_GENERAL, TrackEvent.PRE_PERMISSION_LOCATION_GRANT_GENERAL, TrackEvent.PRE_PERMISSION_LOCATION_SKIP_GENERAL, callback);
  }

  public static void showLocationPromptWithActions(Context context, DisplayMetrics metrics, EventBus eventBus,
                                                   TrackEvent shownEvent, TrackEvent negativeEvent,
                                                   TrackEvent positiveEvent, ConfirmCallback callback) {
    // Example: with the flag false, the callback is not called and the dialog is built and shown;
    // once the user confirms, the flag is true and the next call goes straight to onPositive.
    invokeCallbackIf(isLocationPromptShown(), callback);
    if (!isLocationPromptShown()) {
      new ConfirmDialog.Builder(context, metrics, eventBus)
        .setPermissionKey("pre_permission_location")
        .setTitleRes(R.string.pre_permission_location_dialog_title)
        .setMessageRes(R.string.pre_permission_location_dialog_message)
        .setNegativeButtonRes(R.string.pre_permission_location_dialog_negative_btn)
        .setEvents(shownEvent, negativeEvent, positiveEvent)
        .setCallback(callback)
        .build();
    }
  }

  public static boolean isContactPromptShown() {
    return readPromptFlag("pre_permission_contact");
  }

  public static void showContactPrompt(Context context, DisplayMetrics metrics, EventBus eventBus,
                                       ConfirmCallback callback) {
    // Same flow as the location prompt, routed through showPromptForKey with the contact key.
    showPromptForKey(context, metrics, eventBus,
      TrackEvent.PRE_PERMISSION_CONTACTS_SHOW_GENERAL, TrackEvent.PRE_PERMISSION_CONTACTS_GRANT_GENERAL,
        TrackEvent.PRE_PERMISSION_CONTACTS_SKIP_GENERAL, "pre_permission_contact", callback);
  }

  public static void showContactPromptWithActions(Context context, DisplayMetrics metrics, EventBus eventBus,
                                                  TrackEvent shownEvent, TrackEvent negativeEvent,
                                                  TrackEvent positiveEvent, ConfirmCallback callback) {
    showPromptForKey(context, metrics, eventBus, shownEvent, negativeEvent, positiveEvent,
      "pre_permission_contact", callback);
  }

  /**
   * Sets the flag without showing anything, so later contact prompts skip the dialog and call
   * onPositive directly.
   */
  public static void markContactPromptShown() {
    preferences.saveUserValue(true, "pre_permission_contact");
  }

  private static void showPromptForKey(Context context, DisplayMetrics metrics, EventBus eventBus,
                                       TrackEvent shownEvent, TrackEvent negativeEvent,
                                       TrackEvent positiveEvent, String key, ConfirmCallback callback) {
    invokeCallbackIf(readPromptFlag(key), callback);
    if (!readPromptFlag(key)) {
      // Title, message and negative label are the contact strings whatever key is passed; only the
      // stored flag follows the key.
      new ConfirmDialog.Builder(context, metrics, eventBus)
        .setPermissionKey(key)
        .setTitleRes(R.string.pre_permission_contact_dialog_title)
        .setMessageRes(R.string.pre_permission_contact_dialog_message)
        .setNegativeButtonRes(R.string.pre_permission_contact_dialog_negative_btn)
        .setEvents(shownEvent, negativeEvent, positiveEvent)
        .setCallback(callback)
        .build();
    }
  }

  // ########################## helper method ##################################

  private static boolean readPromptFlag(String key) {
    // A key never written reads as false, meaning the prompt has not been confirmed yet.
    return preferences.getUserValue(boolean.class, key, false);
  }

  private static void invokeCallbackIf(boolean isNeeded, ConfirmCallback callback) {
    // A null callback is allowed and simply skipped.
    if (isNeeded) {
      // 已显示过时直接调用positive操作
      if (callback != null) {
        callback.onPositive();
      }
    }
  }
}
