/*
 * Forwards logback events to the Crashlytics log. Each event is formatted by the encoder's layout,
 * and the resulting line is passed to Crashlytics.log. setEncoder must be called before start.
 */
package com.qualeto.android.infr.log;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsAppender extends AppenderBase<ILoggingEvent> {
	private PatternLayoutEncoder encoder;
	
	/**
	 * Without an encoder that has a layout, super.start() is skipped, so isStarted() stays false
	 * and append drops every event.
	 */
	public void start() {
        if (this.encoder == null || encoder.getLayout() == null) {
            addError("No layout set for the appender named [" + name + "].");
            return;
        }

        super.start();
    }
	
	@Override
	protected void append(ILoggingEvent eventObject) {
		if(isStarted()) {
			final String line = encoder.getLayout().doLayout(eventObject);
			Crashlytics.log(line);
		}
	}
	
	public void setEncoder(PatternLayoutEncoder encoder) {
        this.encoder = encoder;
    }
}
