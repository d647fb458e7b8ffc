// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics): takes the calls and logs
// them; nothing is sent.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobclickAgent {
	private static final Logger LOG = LoggerFactory.getLogger(MobclickAgent.class);

	public static void setCatchUncaughtExceptions(boolean enabled) {
		LOG.debug("setCatchUncaughtExceptions {}", enabled);
	}

	public static void onResume(Context context) {
		LOG.debug("onResume {}", context.getClass().getName());
	}

	public static void onPause(Context context) {
		LOG.debug("onPause {}", context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId, String label) {
		LOG.info("event {}: {}", eventId, label);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
		LOG.info("event {}: {}", eventId, attributes);
	}
}
