package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.models.support.FileCache;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Shares an image from the web: it is loaded through the image loader (and its caches) and
 * written to a JPEG file named after the URL. A path of a local file is shared as it is.
 */
public class UrlShareSender extends ImageFileHelper {

	public UrlShareSender(Activity activity) {
		super(activity);
	}

	public void send(final String imageUrl, ShareImageCallback callback) {
		deliver(new Callable<File>() {
			@Override
			public File call() {
				File local = new File(imageUrl);
				if (local.isFile()) {
					return local;
				}
				File file = FileCache.getTmpFile(activity, "share_" + Integer.toHexString(imageUrl.hashCode()) + ".jpg");
				if (file.exists()) {
					return file;
				}
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
				return bitmap != null && writeJpeg(bitmap, file) ? file : null;
			}
		}, callback);
	}
}
