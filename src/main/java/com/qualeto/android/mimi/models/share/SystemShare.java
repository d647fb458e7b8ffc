package com.qualeto.android.mimi.models.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.qualeto.android.mimi.R;

/**
 * Shares an image with a text through the system's chooser.
 */
public class SystemShare {

	public static void share(Activity activity, String title, Uri image, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, image);
		intent.setType("image/*");
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.system_share)));
	}
}
