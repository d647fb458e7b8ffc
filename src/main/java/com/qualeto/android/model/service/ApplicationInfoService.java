package com.qualeto.android.model.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the manifest's meta-data, as the newer generation's MetaDataReader does, from the context
 * it is built with (the module binds it before the newer application's instance is set).
 */
public class ApplicationInfoService {

	private Context context;

	private Bundle cachedMetaData;

	public ApplicationInfoService(Context context) {
		this.context = context;
	}

	public Bundle getMetaData() {
		if (cachedMetaData != null)
			return cachedMetaData;

		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return cachedMetaData = ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
