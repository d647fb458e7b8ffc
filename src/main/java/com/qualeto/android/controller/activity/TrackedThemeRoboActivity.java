/*
 * Base for themed, tracked activities. onCreate registers the activity with activityService, runs
 * appStateService.check() and reads the theme mode from preferences, defaulting to day; if the
 * mode is not day, it applies the subclass's getNightTheme(). The mode stays in themeMode for
 * themeMode() and for onResume, which reapplies the translucent skin effect, and resume and pause
 * are also reported to MobclickAgent.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.AppStateService;
import com.qualeto.android.util.SkinUtil;

import roboguice.activity.RoboActivity;

public abstract class TrackedThemeRoboActivity extends RoboActivity implements ThemeContext {

    @Inject
    protected ActivityService activityService;
    @Inject
    protected PreferencesHelper prefHelper;

    @Inject
    private AppStateService appStateService;

    protected ThemeMode themeMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityService.add(this);
        appStateService.check();
        // setTheme runs here, before subclasses call setContentView, because a theme only affects
        // views inflated after it is set.
        themeMode = prefHelper.get(ThemeMode.class, R.id.current_theme, ThemeMode.DAY);
        if (!themeMode.isDayMode()) {
            setTheme(getNightTheme());
        }
    }

    @Override
    public ThemeMode themeMode() {
        return themeMode;
    }

    protected abstract int getNightTheme();

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        SkinUtil.coverTranslucentEffect(this, themeMode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, undoing the add in onCreate.
        activityService.remove(this);
        super.onDestroy();
    }
}
