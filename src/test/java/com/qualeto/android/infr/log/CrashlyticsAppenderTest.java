package com.qualeto.android.infr.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsAppenderTest {

	@Test
	public void startsOnlyWithAnEncoderThatHasALayoutAndThenSendsEachLineInItsPattern() {
		LoggerContext context = new LoggerContext();
		CrashlyticsAppender appender = new CrashlyticsAppender();
		appender.setContext(context);
		appender.start();
		assertFalse(appender.isStarted());
		Logger logger = context.getLogger("crash");
		logger.addAppender(appender);
		logger.warn("dropped");

		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		encoder.setPattern("%level %msg");
		encoder.start();
		appender.setEncoder(encoder);
		appender.start();
		assertTrue(appender.isStarted());
		logger.warn("disk {} full", "sd0");

		List<String> lines = Crashlytics.loggedLines();
		assertEquals("WARN disk sd0 full", lines.get(lines.size() - 1));
		assertFalse(lines.contains("WARN dropped"));
	}
}
