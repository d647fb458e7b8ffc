/*
 * Lets the user crop an image file and returns the cropped JPEG's path to the calling activity.
 * start and startWithRect launch it for a result with the source path; startWithRect also passes a
 * crop rectangle size. onCreate applies that size when both values are positive and starts
 * LoadImageTask, which decodes the file in the background behind a loading dialog. clickOnChoose
 * runs SaveCroppedImageTask, which writes the crop to the app directory and sets RESULT_OK with
 * the new path. clickOnCancel just finishes, leaving the default result.
 */
package com.qualeto.android.mimi.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.task.BackgroundTask;
import com.qualeto.android.mimi.ui.widgets.CropImageView;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.android.util.ImageUtils;
import com.qualeto.android.mimi.util.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class CropImageActivity extends BaseMimiActivity {
	private CropImageView cropImageView;
	private SaveCroppedImageTask saveTask;
	private String path;
	private int rectWidth;
	private int rectHeight;
	
	public static void start(Activity activity, String path) {
		// The caller receives this request code back with the result; startWithRect uses the same
		// one.
		activity.startActivityForResult(createIntent(activity, path), 
				4);
	}
	
	public static void startWithRect(Activity activity, String path, int width, int height) {
		Intent intent = createIntent(activity, path);
		intent.putExtra("rectWidth", width);
		intent.putExtra("rectHeight", height);
		activity.startActivityForResult(intent, 
				4);
	}
	
	private static Intent createIntent(Activity activity, String path) {
		Intent intent = new Intent(activity, CropImageActivity.class);
		intent.putExtra("path", path);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_crop_image);
		
		cropImageView = (CropImageView) findViewById(R.id.crop_image);
		
		Bundle bundle = getIntent().getExtras();
		path = bundle.getString("path");
		
		// getInt returns 0 when the extra is absent, as it is after start, so the check below
		// leaves the view's own rectangle.
		rectWidth = bundle.getInt("rectWidth");
		rectHeight = bundle.getInt("rectHeight");
		
		if (rectWidth > 0 && rectHeight > 0) {
			cropImageView.setFloatRecSize(rectWidth, rectHeight);
		}
		
		new LoadImageTask(this).execute();
	}
	
	public void clickOnCancel(View v) {
		finish();
	}
	
	public void clickOnChoose(View v) {
		if (saveTask == null) {
			saveTask = new SaveCroppedImageTask(this);
		}
		saveTask.execute();
	}
	
	private class LoadImageTask extends BackgroundTask {
		private LoadingDialog progressDialog;

		protected LoadImageTask(Context context) {
			super(context);
		}

		@Override
		protected void onResult(Object result) {
			showBitmap((Bitmap) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(context);
			// Dismissing the dialog cancels the decode task.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					LoadImageTask.this.cancel();
				}
			});
			progressDialog.show();
		}

		@Override
		public Object call() {
			return loadBitmap();
		}

		@Override
		protected void onException(Exception ex) {
			// Interruptions get no toast, but every exception still closes the screen because
			// there is no image to crop.
			if (!(ex instanceof InterruptedException)) {
				ToastHelper.showResText(CropImageActivity.this,
						R.string.toast_image_data_invalid, Toast.LENGTH_SHORT);
			}
			finish();
		}
		
		@Override
		protected void onFinally() {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		public Bitmap loadBitmap() {
			// Passes the screen width to ImageUtils as the decode size.
			return ImageUtils.decodeFile(path, displayMetrics.widthPixels);
		}
		
		protected void showBitmap(Bitmap bitmap) {
			// A null decode result is handled like a failure: toast, then close.
			if (bitmap == null) {
				ToastHelper.showResText(CropImageActivity.this,
						R.string.toast_image_data_invalid, Toast.LENGTH_SHORT);
				finish();
			} else {
				cropImageView.setBitmap(bitmap);
			}
		}
	}
	
	private class SaveCroppedImageTask extends BackgroundTask {

		protected SaveCroppedImageTask(Context context) {
			super(context);
		}

		@Override
		protected void onResult(Object result) {
			deliverResult((String) result);
		}

		@Override
		public Object call() throws IOException {
			return cropAndSave();
		}
		
		public String cropAndSave() throws IOException {
			Bitmap bitmap = cropImageView.getCroppedImage();
			
			// Named by the current time in milliseconds, so repeated crops get new file names.
			File imageFile = new File(FileCache.getAppDir(), System.currentTimeMillis() + ".jpg");	
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = FileUtils.openOutputStream(imageFile);
				// compress reports failure by returning false rather than throwing, so it is
				// turned into an IOException that reaches onException.
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream)) {
					throw new IOException("Compress image failed.");
				}				
			} finally {
				// The stream is closed and the cropped bitmap recycled whether or not compression
				// succeeded; the bitmap cannot be drawn after this.
				IOUtils.closeQuietly(fileOutputStream);
				bitmap.recycle();
			}
			return imageFile.getPath();
		}
		
		protected void deliverResult(String result) {
			Intent intent = new Intent();
			intent.putExtra("path", result);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		
		@Override
		protected void onException(Exception ex) {
			// Both failure callbacks show the same toast and leave the screen open, so the user
			// can choose again or cancel.
			toastHelper.showResText(R.string.toast_process_image_failed, Toast.LENGTH_SHORT);
		}
		
		@Override
		protected void onError(Exception throwable) {
			toastHelper.showResText(R.string.toast_process_image_failed, Toast.LENGTH_SHORT);
		}
	}
}
