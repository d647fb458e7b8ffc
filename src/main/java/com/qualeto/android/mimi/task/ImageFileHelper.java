package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the helpers that produce an image file to share. The file is made in the background
 * and handed to the callback on the main thread; if making it fails, the bundled share logo is
 * handed over instead, so a share always has an image.
 */
public abstract class ImageFileHelper {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final Activity activity;

	public interface ShareImageCallback {
		void onImageReady(File image, ImageFileHelper helper);
	}

	protected ImageFileHelper(Activity activity) {
		this.activity = activity;
	}

	protected void deliver(final Callable<File> maker, final ShareImageCallback callback) {
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				File file = null;
				try {
					file = maker.call();
				} catch (Exception e) {
					logger.error("Fail to make the share image: " + e, e);
				}
				if (file == null) {
					file = decodeResource("ic_share_logo.jpg", R.drawable.ic_share_logo);
				}
				final File image = file;
				ThreadUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (!activity.isFinishing()) {
							callback.onImageReady(image, ImageFileHelper.this);
						}
					}
				});
			}
		});
	}

	/**
	 * The decoded file is kept under fileName and only decoded when missing.
	 */
	protected File decodeResource(String fileName, int resourceId) {
		File file = FileCache.getTmpFile(activity, fileName);
		if (!file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resourceId, options);
			writeJpeg(bitmap, file);
			bitmap.recycle();
		}
		return file;
	}

	protected boolean writeJpeg(Bitmap bitmap, File file) {
		FileOutputStream os = null;
		try {
			os = FileUtils.openOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		} catch (IOException e) {
			logger.error(e.toString(), e);
			return false;
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Null when the file cannot be read.
	 */
	public byte[] toBytes(File file) {
		try {
			return FileUtils.readFileToByteArray(file);
		} catch (Exception e) {
			logger.error("Failed to read file to byte array: " + e);
			return null;
		}
	}
}
