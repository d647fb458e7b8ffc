/*
 * Shares through the system chooser. It obtains an image file from one of three image tasks (app
 * logo, secret card or cached image), then shortens shareUrl. It then sends an ACTION_SEND intent
 * carrying a subject, text built from the SMS message template, and the image as a stream. Unlike
 * the Weibo controller there is no storage check, and no share happens until an image file
 * arrives.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.qualeto.android.controller.task.BaseShareImageTask;
import com.qualeto.android.controller.task.ShareCacheFileImageTask;
import com.qualeto.android.controller.task.ShareDecodeResImageTask;
import com.qualeto.android.controller.task.ShareSecretCardImageTask;
import com.qualeto.android.mimi.R;

import java.io.File;

public class SystemShareController extends BaseShareOutsideController {

	public SystemShareController(Activity activity) {
		super(activity);
	}

	@Override
	public void share() {
		getShareImage(new ShareImageCallback() {
			
			@Override
			public void getShareToAppImage(BaseShareImageTask.Callback callback) {
				new ShareDecodeResImageTask(activity)
					.execute("ic_share_logo.jpg", R.drawable.ic_share_logo, callback); 
			}
			
			@Override
			public void getShareToSecretImage(BaseShareImageTask.Callback callback) {
				new ShareSecretCardImageTask(activity)
					.executeImageFile(secret, callback); 
			}
			
			@Override
			public void getCachedImage(BaseShareImageTask.Callback callback) {
				new ShareCacheFileImageTask(activity)
					.execute(imageUrl, callback);
			}
		}, new BaseShareImageTask.Callback() {
			
			@Override
			public void onSuccess(final File imageFile, BaseShareImageTask task) {
				// Shortening starts only after the image file exists, so the chooser opens with
				// both text and image ready.
				shareWithShortenUrl(shareUrl, new ShortenUrlCallback() {
					
					@Override
					public void onFinish(String shortenUrl) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_SUBJECT, getMessageTitle());
						intent.putExtra(Intent.EXTRA_TEXT, activity.getString(shareType.smsMessageResId(),
								content, 
								shortenUrl));
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
						intent.setType("image/*");
										
						// createChooser shows the picker every time instead of reusing a
						// remembered default app.
						activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.system_share)));
					}
				});
			}
		});
	}
	
}
