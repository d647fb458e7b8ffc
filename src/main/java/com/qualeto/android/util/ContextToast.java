package com.qualeto.android.util;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.mimi.util.ToastHelper;

/**
 * The newer generation's ToastHelper under the older names: an instance shows on its own
 * context, the static form on the application's shared toast.
 */
public class ContextToast extends ToastHelper {

	@Inject
	public ContextToast(Context context) {
		super(context);
	}

	public void show(int stringResId, int duration) {
		showResText(stringResId, duration);
	}

	public void show(String msg, int duration) {
		showText(msg, duration);
	}

	public static void show(Context context, int stringResId, int duration) {
		showResText(context, stringResId, duration);
	}

	public static void show(Context context, String msg, int duration) {
		showText(context, msg, duration);
	}
}
