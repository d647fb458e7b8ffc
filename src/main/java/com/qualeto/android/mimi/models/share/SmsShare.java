/*
 * Opens the device's SMS app with prefilled text and no recipient, or shows a toast when no app
 * handles the request.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ToastHelper;

public class SmsShare {
    public static void sendSms(Activity activity, String text) {
        Uri smsUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        // Checked before launching, because startActivity throws ActivityNotFoundException when
        // nothing resolves the intent.
        if (!AppUtils.isIntentResolvable(activity, intent)) {
            ToastHelper.showText(activity, activity.getString(R.string.toast_no_match_app_found, "短信"), Toast.LENGTH_SHORT);
            return;
        }
        intent.putExtra("sms_body", text);
        activity.startActivity(intent);
    }
}
