/*
 * A preference row that uses its own hint layout and cannot be selected. Each constructor runs
 * initialize, so the row looks and behaves the same whether it is built in code or from XML.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.qualeto.android.mimi.R;

public class HintTextPreference extends Preference {

    public HintTextPreference(Context context) {
        super(context);
        initialize();
    }

    public HintTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HintTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setLayoutResource(R.layout.hint_text_preference_holo);
        // Clicks on the row do nothing, so it only displays text.
        setSelectable(false);
    }

}
