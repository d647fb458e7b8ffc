/*
 * Activity base that lets subclasses take a photo or pick one from the album through a lazily
 * created CaptureImageHelper, then receive the file path in handleImage. The helper's capture time
 * is saved into instance state and restored in onCreate, so a recreated activity still has it.
 * onActivityResult is final: successful results go to the helper first, and only those it does not
 * handle reach the two-argument hook.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.controller.activity.TrackedRoboActivity;
import com.qualeto.android.model.helper.CaptureImageHelper;
import com.qualeto.android.util.ContextToast;

public abstract class BaseImageHandlerActivity extends TrackedRoboActivity {

	private static final String EXTRA_CAPTURE_IMAGE_TIME = "captureImageTime";

	protected CaptureImageHelper captureImageHelper;

	@Inject
	protected ContextToast contextToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null bundle means a fresh start, so there is no saved capture time to restore.
		if (savedInstanceState != null) {
			getCaptureImageHelper().setCaptureImageTime(
					savedInstanceState.getLong(EXTRA_CAPTURE_IMAGE_TIME));
		}
	}

	protected CaptureImageHelper getCaptureImageHelper() {
		if (captureImageHelper == null) {
			captureImageHelper = new CaptureImageHelper(this,
					new CaptureImageHelper.ReturnedImageHandler() {

						@Override
						public void handleReturnedImage(String imagePath) {
							BaseImageHandlerActivity.this
									.handleImage(imagePath);
						}
					});
		}
		return captureImageHelper;
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are dropped here, so neither the helper nor the subclass
		// hook sees them.
		if (resultCode == Activity.RESULT_OK) {
			if (!getCaptureImageHelper().handleImageIntent(requestCode,
					resultCode, data)) {
				onActivityResult(requestCode, data);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(EXTRA_CAPTURE_IMAGE_TIME, getCaptureImageHelper()
				.getCaptureImageTime());
	}

	/**
	 * 子类如果需要处理非拍照或相册的从其它Activity返回的数据，请重写这个方法 <br/>
	 * 而非父类的onActivityResult方法
	 */
	protected void onActivityResult(int requestCode, Intent data) {

	}

	/**
	 * Receives the path of the captured or picked image, passed on by the helper's callback.
	 */
	protected abstract void handleImage(String imagePath);

	/**
	 * The View parameter gives these methods the signature Android requires for onClick handlers
	 * declared in layout XML.
	 */
	public void clickOnCamera(View view) {
		getCaptureImageHelper().startCamera();
	}

	public void clickOnAlbum(View view) {
		getCaptureImageHelper().startAlbum();
	}
}
