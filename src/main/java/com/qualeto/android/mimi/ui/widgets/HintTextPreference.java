/*
 * Declares a preference row that draws with its own hint layout and cannot be selected, so it
 * shows text without reacting to taps in the list.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.qualeto.android.mimi.R;

public class HintTextPreference extends Preference {

    public HintTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HintTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setLayoutResource(R.layout.hint_text_preference_holo);
        setSelectable(false);
    }
}
