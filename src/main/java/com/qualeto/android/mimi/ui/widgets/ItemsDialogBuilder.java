/*
 * Fills an alert dialog with labels looked up from string resources and reports the map key of the
 * tapped entry to a listener, rather than its position.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.util.SimpleArrayMap;
import android.util.DisplayMetrics;

import com.qualeto.android.mimi.ui.EventBus;

public class ItemsDialogBuilder extends ThemedAlertDialogBuilder {
	private Context builderContext;

	public ItemsDialogBuilder(Context context,
			DisplayMetrics metrics, EventBus eventBus) {
		super(context, metrics, eventBus);
		builderContext = context;
	}

	// keys are the item ids reported on click, values are the label string resources
	public void showItems(final SimpleArrayMap<Integer, Integer> items,
			final OnItemSelectListener listener) {
		// Labels are filled in map index order so list position i matches keyAt(i). For example,
		// if index 1 holds key 7, tapping the second row reports 7. The dialog is only configured
		// here, so show must still be called.
		String[] labels = new String[items.size()];
		for (int i = 0, len = items.size(); i < len; i++) {
			labels[i] = builderContext.getString(items.valueAt(i));
		}
		super.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onItemSelected(items.keyAt(which));
			}
		});
	}

	public interface OnItemSelectListener {
		void onItemSelected(int item);
	}
}
