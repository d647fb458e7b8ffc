/*
 * A subclass of AbsSecretAdapter that adds no behavior. Its constructor passes the context, screen
 * width and countdown callback straight to the parent.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.view.SecretCountDownView;

public class DiscoverSecretAdapter extends AbsSecretAdapter {

	public DiscoverSecretAdapter(
			Context context,
			int screenWidth,
			SecretCountDownView.SecretCountdownCallback secretCountdownCallback) {
		super(context, screenWidth, secretCountdownCallback);
	}

}
