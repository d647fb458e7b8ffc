/*
 * Pairs an old and a new Configuration in one object, both stored by the constructor.
 */
package com.qualeto.android.mimi.ui;

import android.content.res.Configuration;

public class ConfigurationPair {
	protected  Configuration oldConfiguration;
	protected  Configuration newConfiguration;
	
	public ConfigurationPair(Configuration oldConfiguration, Configuration newConfiguration) {
		this.oldConfiguration = oldConfiguration;
		this.newConfiguration = newConfiguration;
	}
}
