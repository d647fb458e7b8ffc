package com.qualeto.android.infr.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsAppenderTest {

	@Test
	public void startsOnlyWithAnEncoderThatHasALayout() {
		LoggerContext context = new LoggerContext();
		CrashlyticsAppender appender = new CrashlyticsAppender();
		appender.setContext(context);
		appender.start();
		assertFalse(appender.isStarted());

		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		encoder.setPattern("%level %msg");
		encoder.start();
		appender.setEncoder(encoder);
		appender.start();
		assertTrue(appender.isStarted());
	}
}
