/*
 * Sets up process-wide state when the process starts. It stores the application instance, its
 * context, a database connection and the package name in static fields, which stay null until
 * onCreate runs. It then installs a RoboGuice injector built from the default module and the
 * lazily created ModuleConfig, configures the shared ImageLoader and starts crash reporting.
 * setActive and shouldShowPasswordLock share lastActiveTime to decide whether the user has been
 * away long enough to see a lock.
 */
package com.qualeto.android.config;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Stage;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.info.Device;
import com.qualeto.android.model.helper.DatabaseConnection;
import com.qualeto.android.util.CookieSupportedImageDownloader;
import com.qualeto.android.util.ImageRegionDecoder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

public class MainApplication extends Application {
	private static final Logger logger = LoggerFactory
			.getLogger(MainApplication.class);

	@SuppressWarnings("unused")
	public static Context context;

	public static String packageName;

	private static MainApplication instance;

	private static boolean isActive = false;

	/**
	 * Starts at 0, so until setActive(false) is first called, shouldShowPasswordLock sees the
	 * whole epoch time as the interval and returns true.
	 */
	private static long lastActiveTime;

	public static DatabaseConnection dbConn;

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
		context = this.getApplicationContext();
		dbConn = new DatabaseConnection(context);
		packageName = getPackageName();
		// The debuggable flag comes from the manifest and selects the Guice stage: DEVELOPMENT for
		// debug builds, PRODUCTION otherwise.
		boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		// Passes moduleConfig() rather than a new module, so any later caller of moduleConfig()
		// gets the same instance the injector was built from.
		RoboGuice.setBaseApplicationInjector(this, debuggable ? Stage.DEVELOPMENT
				: Stage.PRODUCTION, RoboGuice.newDefaultRoboModule(this),
				moduleConfig());

		// Five loader threads and a 6 * 1024 * 1024 = 6,291,456 byte in-memory cache; by default
		// every image is cached in memory and on disk, decoded as RGB_565 and faded in over 350
		// ms.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.threadPoolSize(5)
				.imageDecoder(new ImageRegionDecoder(false))
				.imageDownloader(new CookieSupportedImageDownloader(this))
				.memoryCache(
						new UsingFreqLimitedMemoryCache(6 * 1024 * 1024))
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb
				.defaultDisplayImageOptions(
						new DisplayImageOptions.Builder()
								.cacheInMemory(true)
								.cacheOnDisk(true)
								.considerExifParams(true)
								.resetViewBeforeLoading(true)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.displayer(
										new FadeInBitmapDisplayer(350, true,
												true, false))
								.imageScaleType(
										ImageScaleType.EXACTLY_STRETCHED)
								.build()).build();
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The loader must be initialised here before any screen asks it to display an image.
		imageLoader.init(config);
		configCrashCollector();
	}

	private ModuleConfig moduleConfig;

	/**
	 * Creates the module on first call and returns that same object on every later call.
	 */
	public ModuleConfig moduleConfig() {
		if (moduleConfig == null) {
			moduleConfig = new ModuleConfig(this);
		}
		return moduleConfig;
	}

	@Override
	public void onLowMemory() {
		// Only the in-memory image cache is dropped; the disk cache is kept.
		ImageLoader.getInstance().clearMemoryCache();
	}

	public static MainApplication getContext() {
		return instance;
	}

	public static boolean isActive() {
		return isActive;
	}

	/**
	 * Only a switch to inactive records the time; marking the app active leaves the last inactive
	 * time unchanged.
	 */
	public static void setActive(boolean isActive) {
		MainApplication.isActive = isActive;
		if (!MainApplication.isActive) {
			MainApplication.lastActiveTime = System.currentTimeMillis();
		}
	}

	/**
	 * 1分钟内都不显示需要重新登录
	 */
	public static boolean shouldShowPasswordLock() {
		// Example: going inactive at time t and checking at t + 61000 gives 61000 > 60000, so
		// true; at exactly t + 60000 it is still false.
		long interval = System.currentTimeMillis() - lastActiveTime;
		return interval > 60000;
	}

	private void configCrashCollector() {
		// Turns off Umeng's own capture of uncaught exceptions before Crashlytics is started.
		MobclickAgent.setCatchUncaughtExceptions(false);
		Crashlytics.start(this);
		String codeVersion = null;
		// Any exception here, including a null metaData bundle, leaves codeVersion null and is
		// only logged as a warning.
		try {
			ApplicationInfo app = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			codeVersion = bundle.getString("QUALETO_CODE_VERSION");
		} catch (Exception e) {
			logger.warn("Failed to load meta-data key : QUALETO_CODE_VERSION", e);
		}
		// A null or empty version is not sent to Crashlytics, and the same holds for the device id
		// below.
		if (StringUtils.isNotEmpty(codeVersion)) {
			Crashlytics.setString("code_version", codeVersion);
		}
		String deviceId = Device.getDeviceId();
		if (StringUtils.isNotEmpty(deviceId)) {
			Crashlytics.setUserIdentifier(deviceId);
		}
	}
}
