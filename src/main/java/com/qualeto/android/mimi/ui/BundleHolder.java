/*
 * Wraps one Bundle of arguments in a protected field set by the constructor.
 */
package com.qualeto.android.mimi.ui;

import android.os.Bundle;

public class BundleHolder {
	protected Bundle args;
	
	public BundleHolder(Bundle args) {
		this.args = args;
	}
}
