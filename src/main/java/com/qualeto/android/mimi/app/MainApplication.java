/*
 * Sets up the app process when it starts. It does this only in the main process: the image loader,
 * logging, a network inspector in dev mode, a delayed push start, a server fetch, background
 * housekeeping, a one-time shortcut and the map SDK. Static fields hold the instance and the
 * foreground state. setInForeground stamps the moment the app goes to the background, and
 * isBackgroundTimeout measures against that stamp. isDevMode and getCodeVersion read manifest
 * meta-data lazily through getInstance, so both need attachBaseContext to have run first.
 */
package com.qualeto.android.mimi.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.support.multidex.MultiDex;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.support.VoiceFileCleaner;
import com.qualeto.android.mimi.push.PushService;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.SetupState;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.network.server.ServerFetcher;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide static state (instance, foreground flag, cached manifest meta-data) lives here so
 * the static helpers below can reach it from anywhere. It extends the older generation's
 * application, whose onCreate sets up the statics that the older code reads (context, dbConn,
 * the RoboGuice injector), so both run in the one process.
 */
public class MainApplication extends com.qualeto.android.config.MainApplication {
	private static final Logger logger = LoggerFactory.getLogger(MainApplication.class);

	/**
	 * Null until attachBaseContext runs; it is assigned again in onCreate.
	 */
	private static MainApplication instance;

	/**
	 * backgroundTime stays 0 until the first setInForeground(false). Until then,
	 * isBackgroundTimeout compares against 0 and so returns true.
	 */
	private static boolean inForeground = true;
	private static long backgroundTime;

	/**
	 * A boxed Boolean, so null means the meta-data has not been read yet.
	 */
	private static Boolean devMode;
	private static String codeVersion;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// only initialize in the main process
		String myprocess = AppUtils.getProcessName(getApplicationContext(), Process.myPid());
		// A null process name also returns here, so other processes skip all setup below. instance
		// is still set before this point.
		if (myprocess == null || !myprocess.equals(getPackageName())) {
			return;
		}
		// register default image loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(5)
				.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache(6 * 1024 * 1024)).diskCacheSize(150 * 1024 * 1024)
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
						.considerExifParams(true).resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.RGB_565)
						.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(350, true, true, false)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
						.showImageOnLoading(new ColorDrawable(0xFF888888)).showImageForEmptyUri(new ColorDrawable(0xFF888888))
						.build()).build();
		// Must run before any image display call; onLowMemory clears this loader's memory cache.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);

		// The argument is evaluated first, so a meta-data failure in isDevMode is logged under the
		// configuration in place before initLogging resets it.
		initLogging(isDevMode());

		if (isDevMode()) {
			initNetwork();
		}
		schedulePushRegistration();

		// 获取服务器信息
		ServerFetcher.getInstance().fetchServers();

		// 尝试初始化
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread, so the login check, voice file cleanup and event flush
				// don't hold up startup. APP_START is reported only for users who are not logged
				// in.
				if (!AppModels.getInstance().getUserService().isLoggedIn()) {
					EventReporter.reportEvent(EventReporter.TrackEvent.APP_START);
				}
				VoiceFileCleaner.getInstance().cleanOldVoiceFiles();
				HandlerRegistry.getInstance().getStatisticsReporter().flushEvents();
			}
		});
		AppModels.getInstance().getPreferenceStore();
		// The flag is marked before the hasShortcut check, so this block runs once per stored
		// preferences even when a shortcut already exists.
		if (!AppModels.getInstance().getAppStatePrefs().isInstallShortCutCreated()) {
			AppModels.getInstance().getAppStatePrefs().markInstallShortCutCreated();
			if (!SetupState.hasShortcut()) {
				SetupState.addShortcut();
			}
		}
		// Cleared on every main-process launch; the push start scheduled above fires 2000 ms
		// later, after this reset.
		AppModels.getInstance().getAppStatePrefs().setPushServiceStarted(false);
		SDKInitializer.initialize(this);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Set before onCreate: receivers declared in the manifest may be built first.
		instance = this;
		// Installed in attachBaseContext so classes in secondary dex files can load before
		// onCreate.
		MultiDex.install(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
	}

	/**
	 * Throws if UMENG_CHANNEL is absent, and needs getInstance to be non-null for the version
	 * lookup. For example, a screenWidth of 1080 gives X-Screen-Width "1080" and X-Mobile-Platform
	 * "ANDROID".
	 */
	public static Map<String, String> buildHeaders(Bundle metaData, int screenWidth) {
		if (!metaData.containsKey("UMENG_CHANNEL")) {
			throw new RuntimeException("Meta data is error! " + metaData);
		}
		Map<String, String> headers = new HashMap<>();
		headers.put("X-App-Store", metaData.get("UMENG_CHANNEL").toString());
		headers.put("X-Screen-Width", String.valueOf(screenWidth));
		headers.put("X-Mobile-Platform", "ANDROID");
		try {
			Context context = getInstance();
			headers.put(
					"X-Mobile-App-Version",
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package is turned into an unchecked exception rather than a header map
			// without a version.
			throw new RuntimeException(e);
		}
		return headers;
	}

	public static MainApplication getInstance() {
		return instance;
	}

	public static boolean isInForeground() {
		return inForeground;
	}

	public static void setInForeground(boolean inForeground) {
		MainApplication.inForeground = inForeground;
		// Only the move to the background stamps the time; returning to the foreground keeps the
		// old stamp. The status report below runs on every call, even when the value is unchanged.
		if (!MainApplication.inForeground) {
			backgroundTime = System.currentTimeMillis();
		}
		// 在前后台变化时调用
		HandlerRegistry.getInstance().getChatMessageManager().reportAppStatus();
	}

	public static boolean isBackgroundTimeout() {
		// The limit is 1 * 60 * 1000 = 60000 ms. Backgrounded at t and checked at t + 90 s, 90000
		// > 60000 gives true; the result does not look at inForeground.
		return System.currentTimeMillis() - backgroundTime > 1 * 60 * 1000;
	}

	/**
	 * QUALETO_DEV is read once and cached. Any failure, such as a missing key or a null meta-data
	 * bundle, caches false, so the lookup is not retried.
	 */
	public static boolean isDevMode() {
		if (devMode == null) {
			try {
				// Bundle.getBoolean gives false for an absent key without throwing, so a missing
				// key also caches false.
				devMode = getInstance().getPackageManager()
						.getApplicationInfo(getInstance().getPackageName(), PackageManager.GET_META_DATA)
						.metaData
						.getBoolean("QUALETO_DEV");
			} catch (Exception ex) {
				logger.warn("Failed to load meta-data key : QUALETO_DEV", ex);
				devMode = false;
			}
		}
		return devMode;
	}

	public static String getCodeVersion() {
		// Unlike devMode, a failure or a missing key leaves codeVersion null, so the lookup runs
		// again on every call.
		if (codeVersion == null) {
			try {
				codeVersion = getInstance().getPackageManager()
						.getApplicationInfo(getInstance().getPackageName(), PackageManager.GET_META_DATA)
						.metaData
						.getString("QUALETO_CODE_VERSION");
			} catch (Exception ex) {
				logger.warn("Failed to load meta-data key : QUALETO_CODE_VERSION", ex);
			}
		}
		return codeVersion;
	}

	private void initNetwork() {
		// Enables Stetho's dumpapp plugins and its WebKit inspector modules; it is called only in
		// dev mode.
		com.facebook.stetho.Stetho.initialize(com.facebook.stetho.Stetho.newInitializerBuilder(this)
				.enableDumpapp(com.facebook.stetho.Stetho.defaultDumperPluginsProvider(this))
				.enableWebKitInspector(com.facebook.stetho.Stetho.defaultInspectorModulesProvider(this))
				.build());
	}

	private void schedulePushRegistration() {
		// start the push service shortly after launch for logged-in users
		if (AppModels.getInstance().getUserService().isLoggedIn()) {
			// new Handler() binds to the looper of the calling thread, which is the main thread
			// when called from onCreate.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					PushService.startPushService(null);
				}
			}, 2000);
		}
	}

	private void initLogging(boolean debug) {
		LoggerContext context = (LoggerContext) LoggerFactory
				.getILoggerFactory();
		// Clears any appenders and levels from the default configuration, so only the appenders
		// added below receive events.
		context.reset();

		RollingFileAppender<ILoggingEvent> fileAppender =
				new RollingFileAppender<>();

		TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy =
				new TimeBasedRollingPolicy<>();
		rollingPolicy.setContext(context);
		// No file is set on the appender, so the active file comes from the daily yyyy-MM-dd
		// pattern; seven days of files are kept.
		rollingPolicy.setMaxHistory(7);
		String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mimi";
		rollingPolicy.setFileNamePattern(logDir
				+ "/%d{yyyy-MM-dd}.log");
		// The policy must know its appender and be started before fileAppender.start().
		rollingPolicy.setParent(fileAppender);
		rollingPolicy.start();

		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		encoder
				.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
		encoder.start();

		fileAppender.setContext(context);
		fileAppender.setRollingPolicy(rollingPolicy);
		fileAppender.setEncoder(encoder);
		// Prudent mode lets several processes append to the same file by locking it during writes.
		fileAppender.setPrudent(true);
		fileAppender.start();

		ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		root.setLevel(debug ? Level.DEBUG : Level.INFO);
		root.addAppender(fileAppender);

		// Adds logcat output only in dev mode. Its pattern omits the time and level because logcat
		// records its own.
		if (debug) {
			PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
			logcatEncoder.setContext(context);
			logcatEncoder.setPattern("[%thread] %msg%n");
			logcatEncoder.start();

			LogcatAppender logcatAppender = new LogcatAppender();
			logcatAppender.setContext(context);
			logcatAppender.setEncoder(logcatEncoder);
			logcatAppender.start();

			root.addAppender(logcatAppender);
		}
	}

}
