package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.model.helper.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares an image already shown on screen: the file the image loader cached for its URL.
 */
public class ShareCacheFileImageTask extends BaseShareImageTask {
	private String imageUrl;

	public ShareCacheFileImageTask(Context context) {
		super(context);
	}

	@Override
	public File mCall() {
		File file = FileHelper.getImageCacheFile(imageUrl);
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
