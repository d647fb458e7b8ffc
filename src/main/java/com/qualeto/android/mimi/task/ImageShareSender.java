package com.qualeto.android.mimi.task;

import android.app.Activity;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Shares an image bundled with the app: the drawable is written once to a JPEG file.
 */
public class ImageShareSender extends ImageFileHelper {

	public ImageShareSender(Activity activity) {
		super(activity);
	}

	public void send(final String fileName, final int resourceId, ShareImageCallback callback) {
		deliver(new Callable<File>() {
			@Override
			public File call() {
				return decodeResource(fileName, resourceId);
			}
		}, callback);
	}
}
