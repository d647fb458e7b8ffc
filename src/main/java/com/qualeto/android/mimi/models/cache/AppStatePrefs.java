/*
 * Keeps three device-level values in the shared PreferenceStore: whether the install shortcut was
 * created, whether the push service was started, and the time of the last update check. Each
 * getter falls back to false or 0 when nothing is stored, and the update time is saved in
 * milliseconds from System.currentTimeMillis().
 */
package com.qualeto.android.mimi.models.cache;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.PreferenceStore;

public class AppStatePrefs {

    private PreferenceStore prefs;

    public AppStatePrefs() {
        prefs = AppModels.getInstance().getPreferenceStore();
    }

	public boolean isInstallShortCutCreated() {
		return prefs.getDeviceValue(Boolean.TYPE, "create_install_short_cut", Boolean.FALSE);
	}
	
	public void markInstallShortCutCreated() {
		prefs.saveDeviceValue(true, "create_install_short_cut");
	}

    public boolean isPushServiceStarted() {
        return prefs.getDeviceValue(Boolean.class, "push_service_started", Boolean.FALSE);
    }

    public void setPushServiceStarted(boolean started) {
        prefs.saveDeviceValue(started, "push_service_started");
    }

    public long getLastCheckUpdateDate() {
        return prefs.getDeviceValue(Long.TYPE, "last_check_update_date", 0L);
    }

    public void updateLastCheckUpdateDate() {
        prefs.saveDeviceValue(System.currentTimeMillis(), "last_check_update_date");
    }

}
