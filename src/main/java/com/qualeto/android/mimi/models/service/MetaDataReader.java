/*
 * Reads the application's manifest meta-data Bundle through the PackageManager, using the
 * application instance as context, and keeps it for later calls.
 */
package com.qualeto.android.mimi.models.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.qualeto.android.mimi.app.MainApplication;

public class MetaDataReader {

	private Context context;

	public MetaDataReader() {
		context = MainApplication.getInstance();
	}

	private Bundle cachedMetaData;

	/**
	 * Read meta-data entries in AndroidManifest.xml.
	 */
	public Bundle getMetaData() {
		// When the manifest has no meta-data the Bundle is null, so nothing is kept and every call
		// queries the PackageManager again.
		if (cachedMetaData != null)
			return cachedMetaData;

		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return cachedMetaData = ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package name is turned into an unchecked exception.
			throw new RuntimeException(e);
		}
	}

}
