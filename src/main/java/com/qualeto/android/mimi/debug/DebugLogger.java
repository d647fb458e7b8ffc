/*
 * Logging entry point whose log method ignores both arguments.
 */
package com.qualeto.android.mimi.debug;

public class DebugLogger {

	// No-op.
	public static void log(final String classname, final String msg) {
	}
}
