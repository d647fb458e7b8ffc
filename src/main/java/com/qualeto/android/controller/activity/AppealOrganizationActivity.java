/*
 * Collects a reason, a contact and an optional photo for the organization passed in the launching
 * intent, then posts them as a multipart request to "appeal/organization". startFrom launches the
 * screen for a result with the organization as a serializable extra, and onCreate reads it back
 * before anything touches the image area. A picked image arrives through handleImage and is
 * recompressed into a temporary JPEG held in orgImage. That file is sent with the request and then
 * deleted, either after a successful send or in onDestroy. The send menu item is enabled only
 * while the reason text is not blank.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.controller.BaseImageHandlerActivity;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.ImageUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileOrganizationType;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class AppealOrganizationActivity extends BaseImageHandlerActivity {

	private static final Logger logger = LoggerFactory.getLogger(AppealOrganizationActivity.class);

	/**
	 * Key shared by startFrom, which writes the extra, and onCreate, which reads it.
	 */
	private static final String EXTRA_ORG = "org";

	@InjectView(R.id.edit_box)
	private EditText contentView;

	@InjectView(R.id.edit_box_contact)
	private EditText contactView;

	@InjectView(R.id.add_image)
	private TextView addImageView;
	
	private AlertDialog selectImageDialog;

	private MenuItem sendMenuItem;

	/**
	 * Must be set before setAddImage runs, because setAddImage reads the organization type to
	 * choose its notice text.
	 */
	private MobileOrganization organization;

	/**
	 * Temporary JPEG of the chosen image, or null when none is chosen; while it is non-null,
	 * clickOnAddImage does not reopen the picker.
	 */
	private File orgImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appeal_organization);
		// Assumes the intent carries extras, as startFrom always puts one; this must precede
		// setAddImage(null), which dereferences organization.
		organization = (MobileOrganization) getIntent().getExtras().getSerializable(EXTRA_ORG);
		// Shows the placeholder drawable and notice text. Its trailing updateSendMenuItem call
		// only invalidates the menu here, since onCreateOptionsMenu has not yet set sendMenuItem.
		setAddImage(null);
		contentView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSendMenuItem();
			}
		});
	}

	/**
	 * Once an image has been chosen, further taps do nothing, so the image can be picked only once
	 * per screen.
	 */
	public void clickOnAddImage(View view) {
		if (orgImage == null) {
			getSelectImageDialog().show();
		}
	}

	/**
	 * Built lazily on first use and then reused; item index 0 starts the camera and 1 opens the
	 * album, following the order of the choose_image_from array.
	 */
	private AlertDialog getSelectImageDialog() {
		if (selectImageDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_select_image);
			builder.setItems(R.array.choose_image_from, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							clickOnCamera(null);
							break;
						case 1:
							clickOnAlbum(null);
						default:
							break;
					}
				}
			});
			selectImageDialog = builder.create();
		}
		return selectImageDialog;
	}

	private void updateSendMenuItemState(boolean enabled) {
		sendMenuItem.setEnabled(enabled);
		sendMenuItem.setIcon(enabled ? R.drawable.ic_send_btn_enabled : R.drawable.ic_send_btn_disabled);
	}

	/**
	 * Before the menu exists it requests a rebuild, and onCreateOptionsMenu computes the state
	 * then. Afterwards, whitespace-only text such as "  " counts as blank and keeps send disabled;
	 * the contact field and the image do not affect it.
	 */
	private void updateSendMenuItem() {
		if (sendMenuItem == null) {
			invalidateOptionsMenu();
		} else {
			updateSendMenuItemState(StringUtils.isNotBlank(contentView.getText().toString()));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback_activity_actions, menu);
		sendMenuItem = menu.findItem(R.id.action_send_feedback);
		// Sets the initial enabled state from any text already present, for example after the menu
		// is invalidated.
		updateSendMenuItemState(StringUtils.isNotBlank(contentView.getText().toString()));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
			case R.id.action_send_feedback:
				handleSend();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
	}

	/**
	 * The request always carries the organization id, reason and contact; the "image" key is
	 * present only when a file was prepared, so a text-only appeal omits it.
	 */
	private void handleSend() {
		new ProgressAsyncTask(this) {
			@Override
			public JsonNode call() throws Exception {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("newOrganizationId", organization.getId());
				params.put("reason", contentView.getText().toString());
				params.put("contact", contactView.getText().toString());
				if (orgImage != null) {
					params.put("image", orgImage);
				}
				return httpHelper.multipartPost("appeal/organization", params);
			}

			@Override
			protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
				ContextToast.show(AppealOrganizationActivity.this, R.string.toast_appeal_sended, Toast.LENGTH_LONG);
				// Removes the uploaded temp file before finishing; deleteQuietly tolerates a null
				// orgImage.
				FileUtils.deleteQuietly(orgImage);
				AppealOrganizationActivity.this.setResult(RESULT_OK, AppealOrganizationActivity.this.getIntent());
				AppealOrganizationActivity.this.finish();
			}

			@Override
			protected void onClientError(int status, int code, String msg) {
				// A gender-forbidden rejection still reports RESULT_OK to the caller but does not
				// finish the screen; every client error shows the server message.
				if (code == MobileErrorCode.GENDER_APPEAL_FORBIDDEN.getCode()) {
					AppealOrganizationActivity.this.setResult(RESULT_OK, AppealOrganizationActivity.this.getIntent());
				}
				contextToast.show(msg, Toast.LENGTH_LONG);
			}
		}.execute();

	}

	public static void startFrom(Activity context, MobileOrganization organization) {
		Intent intent = new Intent(context, AppealOrganizationActivity.class);
		intent.putExtra(EXTRA_ORG, organization);
		context.startActivityForResult(intent, Constants.RequestCode.APPEAL_ORG_ACTIVITY);
	}

	private void setAddImage(String imagePath) {
		Drawable drawable = null;
		if (imagePath == null) {
			drawable = getResources().getDrawable(R.drawable.add_org_img);
			if (organization.getType() == MobileOrganizationType.COMPANY) {
				addImageView.setText(R.string.notice_company_image);
			} else if (organization.getType() == MobileOrganizationType.SCHOOL) {
				addImageView.setText(R.string.notice_school_image);
			}
			orgImage = null;
		} else {
			// Decodes the picked file scaled to the screen width, then re-encodes it at JPEG
			// quality 100 into a temp file named after the current time in milliseconds.
			Bitmap bitmap = ImageUtils.decodeFile(imagePath, this.getResources().getDisplayMetrics().widthPixels);
			orgImage = FileHelper.createImageFile(getApplicationContext(), FileUtils.getTempDirectoryPath()
					+ System.currentTimeMillis() + ".jpg");
			FileOutputStream output = null;
			try {
				output = FileUtils.openOutputStream(orgImage);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);

				drawable = new BitmapDrawable(getResources(), bitmap);
			} catch (IOException e) {
				// On a write failure the partial file is dropped and the placeholder returns, so
				// handleSend never attaches a half-written image.
				FileUtils.deleteQuietly(orgImage);
				orgImage = null;
				drawable = getResources().getDrawable(R.drawable.add_org_img);
				logger.error("Fail to compress org image.", e);
			} finally {
				IOUtils.closeQuietly(output);
			}
			addImageView.setText("");
		}
		// A 60dp square; setCompoundDrawables draws nothing unless bounds are set first.
		int width = Utils.dipToPixels(getResources().getDisplayMetrics(), 60);
		drawable.setBounds(0, 0, width, width);
		addImageView.setCompoundDrawables(drawable, null, null, null);
		updateSendMenuItem();
	}

	@Override
	protected void handleImage(String imagePath) {
		setAddImage(imagePath);
	}

	@Override
	protected void onDestroy() {
		FileUtils.deleteQuietly(orgImage);
		super.onDestroy();
	}
}
