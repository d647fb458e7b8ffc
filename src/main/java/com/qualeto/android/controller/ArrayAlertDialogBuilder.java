/*
 * Dialog builder whose items come from a map of caller key to string resource id. Rows show the
 * resolved strings in the map's index order, and a tap reports that row's key rather than its
 * position.
 */
package com.qualeto.android.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.util.SimpleArrayMap;
import android.util.DisplayMetrics;

import roboguice.event.EventManager;

public class ArrayAlertDialogBuilder extends AlertDialogBuilder {

	private Context context;

	public ArrayAlertDialogBuilder(Context context,
			DisplayMetrics displayMetrics, EventManager eventManager) {
		super(context, displayMetrics, eventManager);
		this.context = context;
	}

	public void setItems(final SimpleArrayMap<Integer, Integer> items,
			final OnCustomClickListener listener) {
		String[] strs = new String[items.size()];
		int size = items.size();
		for (int i = 0; i < size; i++) {
			strs[i] = context.getString(items.valueAt(i));
		}
		super.setItems(strs, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Example: items {3 → R.string.a, 7 → R.string.b}; tapping the second row gives
				// which = 1, so listener receives keyAt(1) = 7.
				listener.onClick(items.keyAt(which));
			}
		});
	}

	public interface OnCustomClickListener {
		public void onClick(int position);
	}
}
