/*
 * A checkbox preference that keeps its boolean value in the app's PreferenceStore under the
 * preference key, instead of the framework's own preference storage. It is shown with a custom
 * layout.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.PreferenceStore;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    private PreferenceStore preferenceStore;

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        // Reads the value from the store by key and passes the framework's default along.
        return preferenceStore.getUserValue(boolean.class, getKey(), defaultReturnValue);
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        preferenceStore.saveUserValue(value, getKey());
        // Always reports the value as stored.
        return true;
    }


    private void init() {
        setLayoutResource(R.layout.checkbox_preference_holo);
        preferenceStore = AppModels.getInstance().getPreferenceStore();
    }
}
