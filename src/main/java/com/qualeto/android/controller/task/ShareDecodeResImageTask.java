package com.qualeto.android.controller.task;

import android.content.Context;

import java.io.File;

/**
 * Shares an image bundled with the app: the drawable is written once to a JPEG file named
 * fileName.
 */
public class ShareDecodeResImageTask extends BaseShareImageTask {
	private String fileName;
	private int resourceId;

	public ShareDecodeResImageTask(Context context) {
		super(context);
	}

	@Override
	public File mCall() {
		return decodeResource(fileName, resourceId);
	}

	public void execute(String fileName, int resourceId, Callback callback) {
		this.fileName = fileName;
		this.resourceId = resourceId;
		execute(callback);
	}
}
