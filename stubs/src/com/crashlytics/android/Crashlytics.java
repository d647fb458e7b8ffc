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

	private static final java.util.Deque<String> LINES = new java.util.concurrent.ConcurrentLinkedDeque<String>();

	/**
	 * Lines come from the app's own log (CrashlyticsAppender), so they are not logged again; the
	 * latest 100 are kept, as the SDK keeps the latest lines to send with a crash.
	 */
	public static void log(String message) {
		LINES.addLast(message);
		if (LINES.size() > 100) {
			LINES.pollFirst();
		}
	}

	/** The lines kept, oldest first. */
	public static java.util.List<String> loggedLines() {
		return new java.util.ArrayList<String>(LINES);
	}

	public static void logException(Throwable throwable) {
		LOG.warn("logException", throwable);
	}
}
