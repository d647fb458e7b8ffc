/*
 * Declares a logger plus an empty constructor and release method; it holds no state.
 */
package com.qualeto.android.mimi.models.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLifecycle {

	private static final Logger LOG = LoggerFactory.getLogger(AppLifecycle.class);

	public AppLifecycle() {		
	}
	
	public void release() {
	}
}
