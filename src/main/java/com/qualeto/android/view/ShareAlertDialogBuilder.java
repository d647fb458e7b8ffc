/*
 * Builds a share dialog whose content view is a custom layout with a title, an optional subtitle,
 * an optional round-cornered avatar and an editable text field. The caller fills the header with
 * display, shows the dialog through the overridden show, which restyles its buttons, and reads
 * what the user typed with getContent. Avatar images are loaded through the shared ImageLoader
 * with options created once per builder.
 */
package com.qualeto.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.mimi.R;

import roboguice.event.EventManager;

public class ShareAlertDialogBuilder extends AlertDialogBuilder {
	private EditText contentEdit;
	private ImageView avatar;
	private TextView subTitle;
	private TextView title;

	private LayoutInflater inflater;

	private DisplayImageOptions displayImageOptions;

	/**
	 * The layout is inflated with no parent because setView hands it to the dialog, which attaches
	 * it when the dialog is built.
	 */
	public ShareAlertDialogBuilder(Context context, DisplayMetrics metrics, EventManager eventManager) {
		super(context, metrics, eventManager);

		inflater = LayoutInflater.from(context);

		View shareAlertDialog = inflater.inflate(R.layout.share_alert_dialog_layout, null);
		contentEdit = (EditText) shareAlertDialog.findViewById(R.id.content);
		avatar = (ImageView) shareAlertDialog.findViewById(R.id.avatar);
		subTitle = (TextView) shareAlertDialog.findViewById(R.id.sub_title);
		title = (TextView) shareAlertDialog.findViewById(R.id.title);

		setView(shareAlertDialog);

		// Caches avatars in memory and on disk and decodes them as RGB_565. The avatar-size
		// dimension is passed to RoundedBitmapDisplayer as the corner radius in pixels.
		displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size)))
				.build();

	}

	/**
	 * A null subtitle or avatar URL sets that view to GONE so it takes no space. Nothing here
	 * makes it visible again on a later call.
	 */
	public void display(int titleId, String subTitleStr, String avatarUrl) {
		title.setText(titleId);
		if (subTitleStr == null) {
			subTitle.setVisibility(View.GONE);
		} else {
			subTitle.setText(subTitleStr);
		}
		if (avatarUrl == null) {
			avatar.setVisibility(View.GONE);
		} else {
			ImageLoader.getInstance().displayImage(avatarUrl, avatar, displayImageOptions);
		}
	}

	/**
	 * The buttons exist only once super.show() has created the dialog. getButton gives null for a
	 * button that was never configured, so each one is checked before its background is replaced.
	 */
	@Override
	public AlertDialog show() {
		AlertDialog dialog = super.show();

		Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (button != null) {
			button.setBackgroundResource(R.drawable.alert_btn_bg);
		}

		button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (button != null) {
			button.setBackgroundResource(R.drawable.alert_btn_bg);
		}

		button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (button != null) {
			button.setBackgroundResource(R.drawable.alert_btn_bg);
		}

		return dialog;
	}

	/**
	 * Reads the field's current text, which is an empty string if the user typed nothing.
	 */
	public String getContent() {
		return contentEdit.getText().toString();
	}
}
