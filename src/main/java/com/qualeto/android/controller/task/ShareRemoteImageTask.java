package com.qualeto.android.controller.task;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.model.helper.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares an image from the web: it is loaded through the image loader, which keeps it in its disk
 * cache, and that cached file is shared.
 */
public class ShareRemoteImageTask extends BaseShareImageTask {
	private String imageUrl;

	public ShareRemoteImageTask(Context context) {
		super(context);
	}

	@Override
	public File mCall() {
		File file = FileHelper.getImageCacheFile(imageUrl);
		if (file == null) {
			ImageLoader.getInstance().loadImageSync(imageUrl);
			file = FileHelper.getImageCacheFile(imageUrl);
		}
		if (file == null) {
			throw new RuntimeException(new FileNotFoundException(imageUrl));
		}
		return file;
	}

	public void execute(String imageUrl, Callback callback) {
		this.imageUrl = imageUrl;
		execute(callback);
	}
}
