/*
 * Holds the request code, result code and returned Intent of one activity result, all set once in
 * the constructor.
 */
package com.qualeto.android.mimi.ui;

import android.content.Intent;

public class ActivityResult {
	protected int requestCode;
	protected int resultCode;
	protected Intent data;
	
	public ActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
