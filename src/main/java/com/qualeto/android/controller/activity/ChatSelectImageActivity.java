/*
 * Shows a preview of an image file and, on send, returns whether the auto-remove box is ticked.
 * startFrom passes the path, and onCreate loads it through ImageLoader as a file URI. clickOnSend
 * sets RESULT_OK with EXTRA_AUTO_REMOVE and finishes. The result carries no path, so the caller
 * must keep the one it passed.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

import roboguice.inject.InjectView;

public class ChatSelectImageActivity extends TrackedRoboActivity {
	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_AUTO_REMOVE = "autoRemove";
	@InjectView(R.id.image)
	private ImageView imageView;
	@InjectView(R.id.auto_remove)
	private CheckBox autoRemoveCheckbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_chat_select_image);
		String filePath = getIntent().getExtras().getString(EXTRA_PATH);
		ImageLoader.getInstance().displayImage(Utils.getFileUriFromPath(filePath), imageView);
	}

	@Override
	protected void onHomePressed() {
		// The home button behaves exactly like back.
		onBackPressed();
	}

	public void clickOnSend(View view) {
		setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_AUTO_REMOVE, autoRemoveCheckbox.isChecked()));
		finish();
	}

	public static void startFrom(Activity activity, String path) {
		Intent intent = new Intent(activity, ChatSelectImageActivity.class);
		intent.putExtra(EXTRA_PATH, path);
		activity.startActivityForResult(intent, Constants.RequestCode.CHAT_SELECT_IMAGE_ACTIVITY);
	}
}
