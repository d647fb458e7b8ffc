/*
 * start passes a circle type as an extra; onCreate reads it, registers the preference listener on
 * settingsStore and then places the fragment in the container. The back-stack callback closes the
 * activity.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.group.CircleCrowdFragment;

/**
 * Hosts a single CircleCrowdFragment and closes itself when the "organization_splits" preference changes.
 */
public class CircleSplitsActivity extends BaseMimiActivity implements FragmentManager.OnBackStackChangedListener {
    public static void start(Context context, Circle.CircleType type) {
        Intent intent = new Intent(context, CircleSplitsActivity.class);
        intent.putExtra("circleType", type);
        context.startActivity(intent);
    }

    private Circle.CircleType type;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_splits);
        // The type is read through getExtras().get and cast, so the extra must hold a
        // Circle.CircleType.
        type = (Circle.CircleType) getIntent().getExtras().get("circleType");

        // Kept in a field, so the same listener instance stays referenced for the activity's
        // lifetime.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("organization_splits".equals(key))
                    finish();
            }
        };
        settingsStore.addListener(prefsListener);
        showFragment();
    }

    private CircleCrowdFragment createFragment() {
        // The fragment is created with the support fragment manager and the circle type.
        return CircleCrowdFragment.newInstance(getSupportFragmentManager(), type);
    }

    private void showFragment() {
        CircleCrowdFragment fragment = createFragment();
        // Replaces whatever is in the container, tagged with the fragment class name.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, CircleCrowdFragment.class.getName()).commit();
    }

    @Override
    public void onBackStackChanged() {
        finish();
    }

}
