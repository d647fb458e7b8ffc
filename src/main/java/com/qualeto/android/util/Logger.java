package com.qualeto.android.util;

import org.slf4j.LoggerFactory;

/**
 * Short-named logging over slf4j.
 */
public class Logger {
	private final org.slf4j.Logger logger;

	public Logger(Class<?> clazz) {
		logger = LoggerFactory.getLogger(clazz);
	}

	public void e(String msg) {
		logger.error(msg);
	}

	public void e(Throwable t) {
		logger.error(t.toString(), t);
	}

	public void e(String msg, Throwable t) {
		logger.error(msg, t);
	}
}
