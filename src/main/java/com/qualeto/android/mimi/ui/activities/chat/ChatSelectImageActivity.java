/*
 * Preview shown before sending an image. It loads the file named by the "path" extra. Send returns
 * RESULT_OK with an "autoRemove" boolean taken from the checkbox. Back or exit finish without
 * setting a result.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.util.AppUtils;

/**
 * 发送图片前选择
 */
public class ChatSelectImageActivity extends BaseMimiActivity {
	
	private ImageView imageView;
	private CheckBox autoRemoveBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_select_image);
		findViews();
		
		final String imagePath = getIntent().getExtras().getString("path");
		// The raw path is turned into a file URI, because ImageLoader loads by URI.
		ImageLoader.getInstance().displayImage(AppUtils.toFileUri(imagePath), imageView);
	}

	private void findViews() {
		imageView = (ImageView) findViewById(R.id.image);
		autoRemoveBox = (CheckBox) findViewById(R.id.auto_remove);
	}
	
	@Override
	protected void exitActivity() {
		// Exit follows the back path, so the caller gets the default cancelled result and no
		// "autoRemove" extra.
		onBackPressed();
	}
	
	public void clickOnSend(View v) {
		final boolean autoRemove = autoRemoveBox.isChecked();
		// The caller finds the checkbox state under "autoRemove" in the result data.
		setResult(RESULT_OK, new Intent().putExtra("autoRemove", autoRemove));
		finish();
	}
	
	public static void launch(Activity context, String path) {
		Intent i = new Intent(context, ChatSelectImageActivity.class);
		i.putExtra("path", path);
		// Request code 12 tells the caller's onActivityResult that the result came from this
		// screen.
		context.startActivityForResult(i, 12);
	}

}
