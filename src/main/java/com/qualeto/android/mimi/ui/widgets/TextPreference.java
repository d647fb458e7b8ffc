/*
 * A settings preference that differs from the stock Preference only by rendering with the
 * text_preference_holo layout in both constructors.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.qualeto.android.mimi.R;

public class TextPreference extends Preference {
	public TextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.text_preference_holo);
	}

	public TextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.text_preference_holo);
	}
}
