/*
 * Guice module for the app injector. It binds one JacksonMapper and one ApplicationInfoService
 * instance and provides DisplayMetrics and a singleton HttpHelper. When the HttpHelper is first
 * requested, it sets HttpHelper's static extra headers from manifest metadata, the screen width
 * and the app version name, and only then constructs the helper.
 */
package com.qualeto.android.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.qualeto.android.model.helper.HostHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.LocationHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

public class ModuleConfig extends AbstractModule {

	protected final Context context;
	/**
	 * Caches the metrics taken from resources; it stays null when resources are unavailable.
	 */
	private DisplayMetrics displayMetrics;

	public ModuleConfig(Context context) {
		this.context = context;
	}

	@Override
	protected void configure() {
		bind(JacksonMapper.class).toInstance(new JacksonMapper(false, true));
		bind(ApplicationInfoService.class).toInstance(
				new ApplicationInfoService(context));
	}

	@Provides
	DisplayMetrics displayMetrics() {
		// Only the resources path is cached; the WindowManager fallback builds fresh metrics on
		// every call.
		if (displayMetrics != null) {
			return displayMetrics;
		}
		Resources resources = context.getResources();
		if (resources != null) {
			displayMetrics = resources.getDisplayMetrics();
			return displayMetrics;
		}
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	@Provides
	@Singleton
	HttpHelper httpHelper(JacksonMapper jacksonMapper,
			LocationHelper locationHelper, NetworkHelper networkHelper,
			HostHelper hostHelper, ApplicationInfoService applicationInfoService,
			DisplayMetrics displayMetrics) {
		// The headers are set statically before the helper is built, so they are in place once the
		// singleton exists.
		HttpHelper.setExtraHeaders(getHttpExtraHeaders(
				applicationInfoService.getMetaData(),
				displayMetrics.widthPixels));
		return new HttpHelper(jacksonMapper, locationHelper, networkHelper,
				hostHelper);
	}

	public Map<String, String> getHttpExtraHeaders(Bundle metaData,
			int screenWidth) {
		// Missing UMENG_CHANNEL stops injection with an exception that includes the whole bundle;
		// a null bundle fails earlier with a NullPointerException.
		if (!metaData.containsKey("UMENG_CHANNEL")) {
			throw new RuntimeException("Meta data is error! " + metaData);
		}
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders
				.put("X-App-Store", metaData.get("UMENG_CHANNEL").toString());
		extraHeaders.put("X-Screen-Width", String.valueOf(screenWidth));
		try {
			// The version name comes from the installed package info; NameNotFoundException is
			// rethrown unchecked.
			extraHeaders.put("X-Mobile-App-Version", context
					.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		return extraHeaders;
	}

}
