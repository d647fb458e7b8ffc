/*
 * Opens the device's SMS composer prefilled with a share message. It first checks that some app
 * handles an smsto: intent. It then shortens the tracking URL and fills sms_body with the content
 * and short URL. If no app handles the intent, a toast names SMS instead.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;

public class SmsShareController extends BaseShareOutsideController {

	public SmsShareController(Activity activity) {
		super(activity);
	}

	@Override
	public void share() {
		String url = getUtmUrl(ShareAction.SMS, null);
		
		registerUmengEvent();
		
		final Uri smsToUri = Uri.parse("smsto:");
		final Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		// The check runs before shortening, so no network request is made when no SMS app exists.
		if (Utils.isIntentAvailable(activity, smsIntent)) {
			shareWithShortenUrl(url, new ShortenUrlCallback() {
				
				@Override
				public void onFinish(String shortenUrl) {
					smsIntent.putExtra("sms_body", 
							activity.getString(shareType.smsMessageResId(),
							content, 
							shortenUrl));
					
					activity.startActivity(smsIntent);
				}
			});
		} else {
			ContextToast.show(activity, activity.getString(R.string.toast_no_match_app_found, "短信"),
					Toast.LENGTH_SHORT);
		}
	}

}
