package com.qualeto.android.mimi.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qualeto.android.mimi.models.support.ImagePicker;

/**
 * Base for screens that pick an image from the camera or the album. Subclasses receive the
 * resulting path in onImageSelected, and other OK results in onUnhandledResult.
 */
public abstract class BaseImageHandlerActivity extends BaseMimiActivity {

	private static final String EXTRA_CAPTURE_IMAGE_TIME = "captureImageTime";

	protected ImagePicker imagePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the capture time saved in onSaveInstanceState, so it survives the activity
		// being recreated.
		if (savedInstanceState != null) {
			getImagePicker().setCaptureTime(
					savedInstanceState.getLong(EXTRA_CAPTURE_IMAGE_TIME));
		}
	}

	protected ImagePicker getImagePicker() {
		if (imagePicker == null) {
			imagePicker = new ImagePicker(this, new ImagePicker.ImageResultListener() {
				@Override
				public void onImageSelected(String imagePath) {
					BaseImageHandlerActivity.this.onImageSelected(imagePath);
				}
			});
		}
		return imagePicker;
	}

	/**
	 * Only RESULT_OK results are handled; those the helper does not claim go to
	 * onUnhandledResult.
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (!getImagePicker().onActivityResult(requestCode, resultCode, data)) {
				onUnhandledResult(requestCode, data);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(EXTRA_CAPTURE_IMAGE_TIME, getImagePicker().getCaptureTime());
	}

	protected void onUnhandledResult(int requestCode, Intent data) {
	}

	protected void onImageSelected(String imagePath) {
	}

	public void clickOnCamera(View view) {
		getImagePicker().capture();
	}

	public void clickOnAlbum(View view) {
		getImagePicker().pickImage();
	}
}
