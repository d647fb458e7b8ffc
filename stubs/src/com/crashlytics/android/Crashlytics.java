// Stand-in for the Crashlytics SDK's Crashlytics (com.crashlytics.android): takes the calls and logs
// them; nothing is sent.
package com.crashlytics.android;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Crashlytics {
	private static final Logger LOG = LoggerFactory.getLogger(Crashlytics.class);

	public static void start(Context context) {
		LOG.debug("start");
	}

	public static void setString(String key, String value) {
		LOG.debug("setString {} = {}", key, value);
	}

	public static void setUserIdentifier(String identifier) {
		LOG.debug("setUserIdentifier {}", identifier);
	}

	/** Lines come from the app's own log (CrashlyticsAppender), so they are not logged again. */
	public static void log(String message) {
	}

	public static void logException(Throwable throwable) {
		LOG.warn("logException", throwable);
	}
}
